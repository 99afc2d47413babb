package email.vne.app;

import java.net.URLEncoder;

/** Deep-link URLs into chat surfaces, built from a chat channel UUID. */
final class ChatLinks {

  private ChatLinks() {}

  /**
   * The web chat URL for a channel: {@code /tin-nhan?focus=<uuid>} for a tenant channel,
   * {@code /connect/tin-nhan?focus=<uuid>} for a connect one. Only well-formed UUIDs
   * become URLs; unknown channel types give null.
   */
  static String chatUrl(String channelType, String channelId) {
    // A null check is needed because switching on a null string throws NullPointerException.
    if (channelType == null || !CallLinks.isUuid(channelId)) {
      return null;
    }
    // A valid UUID holds only hex digits and hyphens, so encoding leaves it unchanged.
    String encoded = encode(channelId);
    switch (channelType) {
      case "tenant":
        return CallLinks.ORIGIN + "/tin-nhan?focus=" + encoded;
      case "connect":
        return CallLinks.ORIGIN + "/connect/tin-nhan?focus=" + encoded;
      default:
        return null;
    }
  }

  /** The messages API endpoint for a channel. */
  static String messagesUrl(String channelType, String channelId) {
    // The id is concatenated unencoded and relies on the UUID check for its format.
    if (channelType == null || !CallLinks.isUuid(channelId)) return null;
    switch (channelType) {
      case "tenant": return CallLinks.ORIGIN + "/api/v1/chat/channels/" + channelId + "/messages";
      case "connect": return CallLinks.ORIGIN + "/api/v1/app/conversations/" + channelId + "/messages";
      default: return null;
    }
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      return value;
    }
  }
}
