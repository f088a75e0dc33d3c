/*
 * Loads MediaStore thumbnails on a pool of background threads and delivers each bitmap on the
 * thread that built the loader. enqueue files a request under its key in a SparseArray guarded by
 * lock and wakes one worker; each worker takes the lowest pending key, fetches the thumbnail,
 * marks itself idle and posts a ThumbnailResult to ResultHandler, which calls the
 * ThumbnailCallback unless another worker is loading that same key. stopAll sets each worker's
 * stop flag and wakes them so they leave their loop.
 */
package com.lorvalor.mediapickeraar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

public class ThumbnailLoader
{

    private Context context;
    private ThumbnailCallback callback;
    LoaderThread[] loaderThreads;
    /**
     * Read and written only inside synchronized(lock); one entry per key, so a key is pending at
     * most once.
     */
    private volatile SparseArray<ThumbnailRequest> pendingRequests = new SparseArray<>();
    private final Object lock = new Object();
    public boolean requestCheckEnabled=true;

    public ThumbnailLoader(Context context,ThumbnailCallback callback,int numberLoaders)
    {
        this.context=context;
        this.callback =callback;
        // ResultHandler uses the no-argument Handler constructor, which binds to the calling
        // thread's Looper, so the loader must be built on a thread with a Looper, normally the
        // main thread, and callbacks then run there.
        createThreads(new ResultHandler(),numberLoaders);
    }

    private void createThreads(ResultHandler handler,int numberLoaders) {
        loaderThreads =new LoaderThread[numberLoaders];
        for(int i = 0; i< numberLoaders; i++)
        {
            loaderThreads[i] =new LoaderThread(handler,i);
        }
    }

    public void enqueue(ThumbnailRequest request)
    {
        synchronized (lock) {
            // put replaces any pending request with the same key, so re-enqueueing key 5 with a
            // new ImageView before a worker takes it leaves only the newer target.
            pendingRequests.put(request.key,request);
            lock.notify();
        }
    }

    public void stopAll()
    {
        for (int i=0;i< loaderThreads.length;i++)
        {
            loaderThreads[i].requestStop();
        }
    }

    public interface ThumbnailCallback
    {
        void onThumbnailLoaded(ImageView imageView, Bitmap bitmap);
    }

    public static class ThumbnailRequest
    {
        public long mediaId;
        public int mediaType;
        public ImageView target;
        public int key;
    }

    private class ResultHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg) {
            ThumbnailResult result = (ThumbnailResult)msg.obj;
            boolean stillLoading=false;
            if(requestCheckEnabled)
            {
                for (int i=0;i< loaderThreads.length;i++)
                {
                    //Skip the result while a loader thread is still working on the same key
                    if(loaderThreads[i].currentKey==result.key)
                    {
                        // Example: worker A is loading key 7 when key 7 is enqueued again and
                        // taken by worker B; A's result arrives while B's currentKey is 7, so it
                        // is dropped and B's newer result is delivered instead.
                        stillLoading=true;
                        break;
                    }
                }
            }
            if(!stillLoading)
            {
                callback.onThumbnailLoaded(result.target,result.thumbnail);
            }
        }
    }

    public class ThumbnailResult
    {
        public ImageView target;
        public Bitmap thumbnail;
        public int key;
    }

    public class LoaderThread implements Runnable
    {
        public ResultHandler handler;
        volatile int currentKey=-1;
        int index;
        public LoaderThread(ResultHandler handler,int index)
        {
            this.index=index;
            this.handler=handler;
            new Thread(this,"ImageLoaderThread").start();
        }
        private volatile boolean stopped;
        public void requestStop()
        {
            stopped=true;
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                ThumbnailRequest req = null;

                synchronized (lock)
                {
                    if (pendingRequests.size() > 0)
                    {
                        // SparseArray keeps keys sorted, so valueAt(0) is the smallest key:
                        // enqueuing keys 9 then 3 loads 3 first.
                        req = pendingRequests.valueAt(0);
                        pendingRequests.removeAt(0);
                        currentKey=req.key;

                    }
                    else
                    {
                        try
                        {
                            // wait releases lock; after a wake or an interrupt req stays null and
                            // the loop rechecks stopped before looking again.
                            lock.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }


                if (req == null)
                    continue;
                Bitmap bitmap;
                // mediaType 0 selects the video thumbnail store and any other value the image
                // store; the fetch runs outside the synchronized block so other workers can take
                // requests meanwhile.
                if(req.mediaType==0)
                {
                    bitmap= MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), req.mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
                else
                {
                    bitmap= MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), req.mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }

                if (bitmap != null)
                {
                    ThumbnailResult result = new ThumbnailResult();
                    result.key=req.key;
                    result.target= req.target;
                    result.thumbnail=bitmap;
                    Message message=handler.obtainMessage(0,result);
                    // Idle before posting, so ResultHandler doesn't take this result for a stale one.
                    currentKey=-1;
                    handler.sendMessage(message);
                } else
                {
                    // A null bitmap posts nothing, so the callback never fires for that request.
                    Log.d("ThumbnailLoader", "run: BITMAP IS NULL");
                }
                currentKey=-1;
            }
            Log.d("ThumbnailLoader", "run: Task has stopped:"+index);
        }
    }
}
