package com.solrirel.BxrWYo7NPw0jSeh.license;

import java.nio.charset.Charset;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class LicenseInfo {
    private final String product;
    private final String licensee;
    private final String licenseKey;
    private final int seats;
    private final int term;
    private final String features;

    public byte[] toBytes() {
        String data = Stream.of(
                        product,
                        licensee,
                        licenseKey,
                        "" + seats,
                        "" + term,
                        features)
                .collect(Collectors.joining(":"));
        return data.getBytes(Charset.forName("UTF-8"));
    }
}
