/*
 * Offers a file, read through LicenseFileBase, as a ServerUrlProvider.
 */
package com.solrirel.licensing.client2;

import java.io.File;

import com.solrirel.integrity.verify.FileStore;
import com.solrirel.licensing.impl.ServerUrlProvider;

public class LicenseServerStore extends LicenseFileBase implements ServerUrlProvider {


    LicenseServerStore(File file, FileStore t) {
        super(file, t);
    }

    @Override
    public String getServerUrl() {
        // The server URL is whatever readText yields for the wrapped file.
        return readText();
    }
}
