// Stand-in for the Box Android library (com.box.boxandroidlibv2, not served by Maven): a Box file.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

public class BoxAndroidFile extends BoxFile {
    public BoxAndroidFile() {
    }
}
