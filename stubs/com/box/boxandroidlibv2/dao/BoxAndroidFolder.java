// Stand-in for the Box Android library (com.box.boxandroidlibv2, not served by Maven): a Box folder.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFolder;

public class BoxAndroidFolder extends BoxFolder {
    public BoxAndroidFolder() {
    }
}
