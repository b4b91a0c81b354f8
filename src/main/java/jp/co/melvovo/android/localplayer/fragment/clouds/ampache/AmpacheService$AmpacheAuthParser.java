package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

/**
 * Collects only the text of the auth element.
 */
class AmpacheService$AmpacheAuthParser extends AmpacheService$AmpacheHandler {

    /**
     * Stays empty when the response has no auth element.
     */
    public String auth = "";

    @Override
    public void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        if (localName.equals("auth")) {
            auth = buffer.toString();
        }
    }
}
