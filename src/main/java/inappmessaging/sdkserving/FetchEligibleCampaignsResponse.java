/*
 * Protobuf-lite message for the FetchEligibleCampaigns response. It has a repeated
 * EligibleCampaign as field 1 and an int64 timestamp as field 2. A shared, immutable default
 * instance serves as the template for builders, the parser and new instances. dynamicMethod is the
 * single entry point that the protobuf runtime calls for creation, merging, parsing and freezing.
 * The size and write methods encode the same fields under the same zero-timestamp rule.
 */
package inappmessaging.sdkserving;

import app.google.internal.firebase.inappmessaging.v1.EligibleCampaign;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

public final class FetchEligibleCampaignsResponse extends GeneratedMessageLite<FetchEligibleCampaignsResponse, FetchEligibleCampaignsResponse.Builder>
        implements ResponseOrBuilder {
    /**
     * Created and frozen in the static block. newBuilder(), parser() and the GET_DEFAULT_INSTANCE
     * case all return or start from this object.
     */
    private static final FetchEligibleCampaignsResponse DEFAULT_INSTANCE;
    /**
     * Created on the first GET_PARSER request. It is volatile so the double-checked lock in
     * dynamicMethod publishes a fully built parser.
     */
    private static volatile Parser<FetchEligibleCampaignsResponse> PARSER;
    /**
     * Never set by any field setter here; it is only OR-merged in the VISIT case.
     */
    private int bitField0;
    /**
     * Starts as the shared empty list. Parsing replaces it with a mutable copy before the first
     * add.
     */
    private Internal.ProtobufList<EligibleCampaign> campaigns = emptyProtobufList();
    private long timestamp;

    public static final class Builder extends GeneratedMessageLite.Builder<FetchEligibleCampaignsResponse, Builder> implements ResponseOrBuilder {
        private Builder() {
            super(FetchEligibleCampaignsResponse.DEFAULT_INSTANCE);
        }

        /**
         * copyOnWrite() gives the builder its own instance before the change, so the default
         * instance and any message already built stay unchanged.
         */
        public Builder setTimestamp(long timestamp) {
            copyOnWrite();
            instance.setTimestamp(timestamp);
            return this;
        }
    }

    static {
        DEFAULT_INSTANCE = new FetchEligibleCampaignsResponse();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private FetchEligibleCampaignsResponse() {
    }

    public static FetchEligibleCampaignsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        // Builders start from the frozen default, so a new builder begins with no campaigns and a
        // timestamp of 0.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Parser<FetchEligibleCampaignsResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Serialized size, cached in memoizedSerializedSize. Any value other than -1 is returned as is,
     * so the size is computed once per instance.
     */
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        for (int i = 0; i < this.campaigns.size(); i++) {
            // Each campaign adds its tag, its length prefix and its own encoded size.
            size += CodedOutputStream.computeMessageSize(1, this.campaigns.get(i));
        }
        // A zero timestamp is left off the wire, matching the skip in writeTo.
        if (this.timestamp != 0) {
            size += CodedOutputStream.computeInt64Size(2, this.timestamp);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public List<EligibleCampaign> getCampaignsList() {
        return this.campaigns;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Writes fields in field-number order. The zero-timestamp skip must stay in step with
     * getSerializedSize(), or the cached size will not match the bytes written.
     */
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        for (int i = 0; i < this.campaigns.size(); i++) {
            codedOutputStream.writeMessage(1, this.campaigns.get(i));
        }
        if (this.timestamp != 0) {
            codedOutputStream.writeInt64(2, this.timestamp);
        }
    }

    /**
     * Dispatches the runtime's generic operations. Each case returns its result, except
     * MERGE_FROM_STREAM, which has no return of its own.
     */
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        boolean done = false;
        CodedInputStream input;
        ExtensionRegistryLite extensionRegistry;

        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new FetchEligibleCampaignsResponse();
            // Any non-null result means the message is initialized, which fits because it has no
            // required fields.
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Freezes the campaign list, so later parsing into this instance has to take a
                // mutable copy first.
                this.campaigns.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                FetchEligibleCampaignsResponse other = (FetchEligibleCampaignsResponse) arg1;
                this.campaigns = visitor.visitList(this.campaigns, other.campaigns);
                // A timestamp counts as present only when it is non-zero. When merging, a non-zero
                // value in the other message wins, and a zero leaves this one as it is.
                this.timestamp = visitor.visitLong(this.timestamp != 0, this.timestamp, other.timestamp != 0, other.timestamp);
                if (visitor == MergeFromVisitor.INSTANCE) {
                    this.bitField0 |= other.bitField0;
                }
                return this;
            case MERGE_FROM_STREAM:
                input = (CodedInputStream) arg0;
                extensionRegistry = (ExtensionRegistryLite) arg1;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        if (tag != 0) {
                            // Tag 10 is field 1 with wire type 2, length-delimited, since (1 << 3)
                            // | 2 = 10. Tag 16 is field 2 as a varint, since 2 << 3 = 16.
                            if (tag == 10) {
                                if (!this.campaigns.isModifiable()) {
                                    this.campaigns = GeneratedMessageLite.mutableCopy(this.campaigns);
                                }
                                this.campaigns.add(input.readMessage(EligibleCampaign.parser(), extensionRegistry));
                                continue;
                            } else if (tag != 16) {
                                // Unknown fields are skipped and reading continues. A false return
                                // from skipField ends the loop, as a tag of 0 does at the end of
                                // input.
                                if (input.skipField(tag)) {
                                    continue;
                                }
                            } else {
                                this.timestamp = input.readInt64();
                                continue;
                            }
                        }
                        done = true;
                    } catch (InvalidProtocolBufferException e) {
                        // The partly parsed message is attached to the exception, which is then
                        // wrapped in an unchecked RuntimeException for the caller.
                        e.setUnfinishedMessage(this);
                        throw new RuntimeException(e);
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            // After parsing ends, MERGE_FROM_STREAM falls through to this case and returns
            // DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking: the lock is taken only while PARSER is still null, and
                // the null check is repeated inside it.
                if (PARSER == null) {
                    synchronized (FetchEligibleCampaignsResponse.class) {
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
