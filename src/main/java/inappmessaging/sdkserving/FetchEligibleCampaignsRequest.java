/*
 * A protobuf-lite message with no fields: its serialised form is empty and parsing only skips
 * whatever fields the input holds. GeneratedMessageLite gets the message's behaviour through
 * dynamicMethod, which creates instances and builders and returns the shared immutable default
 * instance. It also builds, once and lazily, a single parser shared by all threads. The private
 * constructor leaves only that switch and getDefaultInstance as ways to obtain an instance.
 */
package inappmessaging.sdkserving;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Request of the FetchEligibleCampaigns call. It has no fields here, so it is written as zero bytes and
 * every field read is skipped.
 */
public final class FetchEligibleCampaignsRequest extends GeneratedMessageLite<FetchEligibleCampaignsRequest, FetchEligibleCampaignsRequest.Builder> {
    private static final FetchEligibleCampaignsRequest DEFAULT_INSTANCE;
    /**
     * Volatile so that a thread reading it as non-null also sees the fully built parser from the
     * double-checked creation in GET_PARSER.
     */
    private static volatile Parser<FetchEligibleCampaignsRequest> PARSER;

    public static final class Builder extends GeneratedMessageLite.Builder<FetchEligibleCampaignsRequest, Builder> {
        private Builder() {
            super(FetchEligibleCampaignsRequest.DEFAULT_INSTANCE);
        }
    }

    static {
        DEFAULT_INSTANCE = new FetchEligibleCampaignsRequest();
        // Frozen here so the shared default cannot be changed through any reference to it.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private FetchEligibleCampaignsRequest() {
    }

    public static FetchEligibleCampaignsRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public int getSerializedSize() {
        // The value -1 is the library's mark for a size not yet computed. With no fields the size
        // is always 0, which is stored so later calls return at once.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        this.memoizedSerializedSize = 0;
        return 0;
    }

    /**
     * Writes nothing, because a message with no fields serialises to zero bytes.
     */
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
    }

    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new FetchEligibleCampaignsRequest();
            case IS_INITIALIZED:
                // A non-null answer tells the library the message is initialized; with no required
                // fields this always holds.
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
                        // readTag returns 0 at the end of input, and skipField returns false on an
                        // end-group tag. Either one ends the loop, and every other field read is
                        // dropped.
                        tag = input.readTag();
                    } while (tag != 0 && input.skipField(tag));
                } catch (InvalidProtocolBufferException e) {
                    // Parse errors leave as unchecked exceptions that carry this partly read
                    // message. A plain IOException is first wrapped as an
                    // InvalidProtocolBufferException.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking: only the first callers take the lock, and at most one
                // parser is ever created.
                if (PARSER == null) {
                    synchronized (FetchEligibleCampaignsRequest.class) {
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
