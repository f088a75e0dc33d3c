package inappmessaging.sdkserving;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Common view of FetchEligibleCampaignsResponse and its Builder.
 */
public interface ResponseOrBuilder extends MessageLiteOrBuilder {
}
