package com.solrirel.license4;

public interface LicenseMarker {
}
