/*
 * Client-side gRPC binding for the unary FetchEligibleCampaigns call. A lazily built, cached
 * method descriptor names the remote service and method and uses protobuf-lite marshallers for the
 * request and response. Stub sends one request over a Channel and blocks until the response
 * arrives.
 */
package inappmessaging.sdkserving;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;

public final class InAppMessagingSdkServingGrpc {
    /**
     * Volatile so the double-checked lock below publishes a fully built descriptor. It is built
     * once and then reused by every call.
     */
    private static volatile MethodDescriptor<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse> fetchMethod;

    private InAppMessagingSdkServingGrpc() {
    }

    public static MethodDescriptor<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse> getFetchEligibleCampaignsMethod() {
        MethodDescriptor<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse> method = fetchMethod;
        if (method == null) {
            synchronized (InAppMessagingSdkServingGrpc.class) {
                method = fetchMethod;
                if (method == null) {
                    MethodDescriptor.Builder builder = MethodDescriptor.newBuilder();
                    builder.setType(MethodDescriptor.MethodType.UNARY);
                    builder.setFullMethodName(MethodDescriptor.generateFullMethodName("google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServing", "FetchEligibleCampaigns"));
                    // Marks calls of this method to be sampled for local tracing.
                    builder.setSampledToLocalTracing(true);
                    // The marshallers use the default instances to serialize requests and to parse
                    // responses with FetchEligibleCampaignsResponse's parser.
                    builder.setRequestMarshaller(ProtoLiteUtils.marshaller(FetchEligibleCampaignsRequest.getDefaultInstance()));
                    builder.setResponseMarshaller(ProtoLiteUtils.marshaller(FetchEligibleCampaignsResponse.getDefaultInstance()));
                    method = builder.build();
                    fetchMethod = method;
                }
            }
        }
        return method;
    }

    public static Stub newStub(Channel channel) {
        return new Stub(channel);
    }

    public static final class Stub extends AbstractStub<Stub> {
        private Stub(Channel channel) {
            super(channel);
        }

        private Stub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * AbstractStub calls this to make a copy with new call options, which keeps the stub's
         * concrete type.
         */
        protected Stub build(Channel channel, CallOptions callOptions) {
            return new Stub(channel, callOptions);
        }

        /**
         * Blocks the calling thread until the server replies. A failed call surfaces as a runtime
         * exception rather than a null response.
         */
        public FetchEligibleCampaignsResponse fetchEligibleCampaigns(FetchEligibleCampaignsRequest fetchEligibleCampaignsRequest) {
            return ClientCalls.blockingUnaryCall(getChannel(), InAppMessagingSdkServingGrpc.getFetchEligibleCampaignsMethod(), getCallOptions(), fetchEligibleCampaignsRequest);
        }
    }
}
