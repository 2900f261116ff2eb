/*
 * Wraps a native library through JNI. openLibrary turns the path into a null-terminated UTF-8 byte
 * array and passes it to the native open call, and closeLibrary calls the native close. Both send
 * the native return code through checkResult, which turns a negative code into a LicenseException
 * that carries the code and its native message.
 */
package com.mibefen.nalplibrary;

import com.solrirel.account.role.LibraryPath;
import com.solrirel.account.role.LicenseException;

import java.io.UnsupportedEncodingException;
import java.util.function.Supplier;

public final class NALP {

    public int openLibrary(LibraryPath productCode) {
        byte[] bytes = stringToNullByte(productCode.getPath());
        return checkResult(() -> NalpLibOpen(bytes));
    }

    public int closeLibrary() throws LicenseException {
        return checkResult(this::NalpLibClose);
    }

    public String describeError(int errCode) {
        String description = NalpGetErrorMsg(errCode);
        return String.format("%s : %s", errCode, description);
    }

    private native String NalpGetErrorMsg(int errCode);

    private native int NalpLibClose();

    private native int NalpLibOpen(byte[] productCode);

    /**
     * Non-negative results come back unchanged. A result of -3, for example, throws with the
     * message "-3 : " followed by the native description from describeError.
     */
    private int checkResult(Supplier<Integer> fun) throws LicenseException {
        int res = fun.get();
        if(res < 0)
            throw LicenseException.ofCode(res, describeError(res));
    
        return res;
    }

    // the native library expects a null-terminated UTF-8 string
    static private byte[] stringToNullByte(String str) {
        try {
            str += "\0";
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
