/*
 * Protocol Buffers lite message type with no fields, so every instance serializes to zero bytes
 * and parsing only skips whatever fields the input holds. A single immutable default instance,
 * built when the class loads, backs the builder, the parser and GET_DEFAULT_INSTANCE. The protobuf
 * runtime drives the type through dynamicMethod, which answers each MethodToInvoke request. The
 * parser is created once, on first request.
 */
package app.google.internal.firebase.inappmessaging.v1;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * One campaign of a FetchEligibleCampaignsResponse (its field 1). It has no fields here, so it is
 * written as zero bytes and every field read is skipped.
 */
public final class EligibleCampaign extends GeneratedMessageLite<EligibleCampaign, EligibleCampaign.Builder> {
    private static final EligibleCampaign DEFAULT_INSTANCE;
    /**
     * Volatile, so the double-checked locking in GET_PARSER publishes a fully built parser to
     * other threads.
     */
    private static volatile Parser<EligibleCampaign> PARSER;

    public static final class Builder extends GeneratedMessageLite.Builder<EligibleCampaign, Builder> {
        private Builder() {
            super(EligibleCampaign.DEFAULT_INSTANCE);
        }
    }

    static {
        DEFAULT_INSTANCE = new EligibleCampaign();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private EligibleCampaign() {
    }

    public static EligibleCampaign getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<EligibleCampaign> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public int getSerializedSize() {
        // -1 means not yet computed; with no fields the size is always 0, and it is cached after
        // the first call.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        this.memoizedSerializedSize = 0;
        return 0;
    }

    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
    }

    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new EligibleCampaign();
            case IS_INITIALIZED:
                // A non-null answer reports the message as initialized; there are no required
                // fields to check.
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                try {
                    int tag;
                    do {
                        // Reads tags until 0, the end of input, or until skipField returns false
                        // at an end-group tag; each field is discarded.
                        tag = input.readTag();
                    } while (tag != 0 && input.skipField(tag));
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    // Plain I/O errors are wrapped as InvalidProtocolBufferException, so callers
                    // see one failure type that carries this partly read message.
                    throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (EligibleCampaign.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
