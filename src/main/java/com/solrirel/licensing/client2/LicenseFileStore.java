/*
 * Pairs a license file with a FileStore through LicenseFileBase and offers them as a LicenseStore,
 * adding no behaviour of its own.
 */
package com.solrirel.licensing.client2;

import java.io.File;

import com.solrirel.integrity.verify.FileStore;
import com.solrirel.integrity.verify.LicenseStore;

public class LicenseFileStore extends LicenseFileBase implements LicenseStore {


    LicenseFileStore(File file, FileStore t) {
        super(file, t);
    }

}
