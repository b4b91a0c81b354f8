// Stand-in for the Box Android library (com.box.boxandroidlibv2, not served by Maven) on top of the served
// boxjavalibv2: a BoxClient whose JSON parsing yields BoxAndroidFile and BoxAndroidFolder. With no config given,
// the API is reached at the base URL in the system property standin.box.url (the stand-in server's /box).
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import java.net.URI;

public class BoxAndroidClient extends BoxClient {

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, IBoxJSONParser parser,
                            IBoxConfig config) {
        super(clientId, clientSecret, hub, parser, config != null ? config : standinConfig());
    }

    @Override
    protected IBoxResourceHub createResourceHub() {
        return new BoxAndroidResourceHub();
    }

    /** API and downloads at standin.box.url + "/2.0"; the library's own default when the property is not set. */
    private static IBoxConfig standinConfig() {
        String url = System.getProperty("standin.box.url");
        if (url == null) {
            return null;
        }
        URI uri = URI.create(url);
        BoxConfigBuilder builder = new BoxConfigBuilder();
        builder.apiUrlScheme(uri.getScheme());
        builder.apiUrlAuthority(uri.getRawAuthority());
        builder.apiUrlPath(uri.getRawPath() + "/2.0");
        builder.setDownloadUrlScheme(uri.getScheme());
        builder.setDownloadUrlAuthority(uri.getRawAuthority());
        builder.setDownloadUrlPath(uri.getRawPath() + "/2.0");
        return builder.build();
    }

    /** Box's "file" and "folder" objects come out as the Android classes. */
    private static class BoxAndroidResourceHub extends BoxResourceHub {
        @Override
        protected Class getObjectClassGivenConcreteIBoxType(IBoxType type) {
            if (type == BoxResourceType.FILE) {
                return BoxAndroidFile.class;
            } else if (type == BoxResourceType.FOLDER) {
                return BoxAndroidFolder.class;
            }
            return super.getObjectClassGivenConcreteIBoxType(type);
        }
    }
}
