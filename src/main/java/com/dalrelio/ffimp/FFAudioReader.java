package com.dalrelio.ffimp;

/**
 * The reader the export's audio sources use. It decodes exactly as AudioReader does; open() throws
 * FFExeption for a file without audio, so a silent video contributes no audio source.
 */
public class FFAudioReader extends AudioReader {
}
