/*
 * Checks that the generated client for the fetch-eligible-campaigns call decodes whatever response
 * bytes a server sends. Each fetch starts an in-process server whose handler replies with raw
 * bytes through a pass-through marshaller, so the client parses them with its own response
 * marshaller. One test sends a built message; the other sends hand-encoded bytes carrying an extra
 * field. Every fetch gets its own uniquely named server and channel, shut down after the call
 * returns.
 */
package inappmessaging.sdkserving;

import static org.junit.Assert.assertEquals;

import app.google.internal.firebase.inappmessaging.v1.EligibleCampaign;
import com.google.protobuf.CodedOutputStream;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import org.junit.Test;

public class InAppMessagingSdkServingGrpcTest {

    /**
     * addMethod rejects a method whose full name names another service, so this string must match
     * the service part of the descriptor's name.
     */
    private static final String SERVICE = "google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServing";

    /** The stand-in server answers with wire bytes, so the in-process call cannot hand the message object across. */
    private static final MethodDescriptor.Marshaller<byte[]> WIRE = new MethodDescriptor.Marshaller<byte[]>() {
        public InputStream stream(byte[] value) {
            // The server writes these bytes unchanged as the response body.
            return new ByteArrayInputStream(value);
        }

        public byte[] parse(InputStream stream) {
            try {
                return stream.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    /** Response fields encoded by hand: an empty EligibleCampaign per count (field 1), then the timestamp (field 2). */
    private static byte[] encode(int campaigns, long timestamp, boolean unknownField) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (int i = 0; i < campaigns; i++) {
            // Each empty message is written as field 1 with length zero, so it parses back as one
            // default campaign in the repeated list.
            out.writeMessage(1, EligibleCampaign.getDefaultInstance());
        }
        if (unknownField) {
            // Written between the campaigns and the timestamp, so the parser must step over field
            // 9 and still read field 2 after it.
            out.writeString(9, "field of a newer server");
        }
        out.writeInt64(2, timestamp);
        // CodedOutputStream buffers internally; without the flush the array could be empty or cut
        // short.
        out.flush();
        return bytes.toByteArray();
    }

    /** Serves the fetch on an in-process stand-in server answering {@code answer} and calls it through the stub. */
    private static FetchEligibleCampaignsResponse fetch(byte[] answer) throws IOException {
        MethodDescriptor<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse> method =
                InAppMessagingSdkServingGrpc.getFetchEligibleCampaignsMethod();
        ServerServiceDefinition service = ServerServiceDefinition.builder(SERVICE)
                .addMethod(method.toBuilder(method.getRequestMarshaller(), WIRE).build(),
                        ServerCalls.asyncUnaryCall((FetchEligibleCampaignsRequest request, StreamObserver<byte[]> reply) -> {
                            reply.onNext(answer);
                            reply.onCompleted();
                        }))
                .build();
        String name = InProcessServerBuilder.generateName();
        // directExecutor runs server and client callbacks on the calling thread, so the call
        // finishes before the finally block runs.
        Server server = InProcessServerBuilder.forName(name).directExecutor().addService(service).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
        try {
            return InAppMessagingSdkServingGrpc.newStub(channel).fetchEligibleCampaigns(FetchEligibleCampaignsRequest.getDefaultInstance());
        } finally {
            // Runs even when the call throws, so no server outlives its test.
            channel.shutdownNow();
            server.shutdownNow();
        }
    }

    @Test
    public void fetchReturnsTheServersCampaignsAndTimestamp() throws IOException {
        // The merged bytes give two campaigns and timestamp zero; setTimestamp then replaces that
        // zero.
        FetchEligibleCampaignsResponse sent = FetchEligibleCampaignsResponse.newBuilder()
                .mergeFrom(encode(2, 0, false))
                .setTimestamp(1700000000123L)
                .build();

        FetchEligibleCampaignsResponse got = fetch(sent.toByteArray());

        assertEquals(2, got.getCampaignsList().size());
        assertEquals(EligibleCampaign.getDefaultInstance(), got.getCampaignsList().get(1));
        assertEquals(1700000000123L, got.getTimestamp());
        // Whole-message equality also covers any field the three asserts above skip.
        assertEquals(sent, got);
    }

    @Test
    public void fieldUnknownToTheClientIsSkipped() throws IOException {
        FetchEligibleCampaignsResponse got = fetch(encode(2, 42L, true));

        assertEquals(2, got.getCampaignsList().size());
        assertEquals(42L, got.getTimestamp());
    }
}
