package com.solrirel.licensing4;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public enum SymbolShape implements com.solrirel.Settings {
    CIRCLE("-fx-background-radius: [size]px;" +
            " -fx-padding: [size]px;" +
            " -fx-background-color:[color];")
    ,
    CROSS("-fx-background-radius: 0;" +
            " -fx-padding: [size]px;" +
            " -fx-background-insets: 0;" +
            " -fx-shape: \"M2,0 L5,4 L8,0 L10,0 L10,2 L6,5 L10,8 L10,10 L8,10 L5,6 L2,10 L0,10 L0,8 L4,5 L0,2 L0,0 Z\";" +
            "-fx-background-color:[color];")
    ,
    SOLID_TRIANGLE("-fx-background-radius: 0;" +
    " -fx-padding: [size]px;" +
    " -fx-background-insets: 0;" +
    " -fx-shape: \"M5,0 L10,8 L0,8 Z\";" +
    "-fx-background-color:[color];")
    ,
    DIAMOND("-fx-background-radius: 0;" +
    " -fx-padding: [size]px;" +
    " -fx-background-insets: 0;" +
    " -fx-shape: \"M5,0 L10,5 L5,10 L0,5 Z\";" +
    " -fx-background-color:[color];")
    ,
    HEXAGON("-fx-background-radius: 0;" +
    " -fx-padding: [size]px;" +
    " -fx-background-insets: 0;" +
    " -fx-shape: \"M3,0 L7,0 L10,5 L7,10 L3,10 L0,5 Z\";" +
    " -fx-background-color:[color];")
    ,
    STAR("-fx-background-radius: 0;" +
    " -fx-padding: [size]px;" +
    " -fx-background-insets: 0;" +
    " -fx-shape: \"M5,0 L6,3 L10,3 L7,6 L8,10 L5,8 L2,10 L3,6 L0,3 L4,3 Z\";" +
    " -fx-background-color:[color];")
    ,
    PLUS("-fx-background-radius: 0;" +
    " -fx-padding: [size]px;" +
    " -fx-background-insets: 0;" +
    " -fx-shape: \"M3,0 L7,0 L7,3 L10,3 L10,7 L7,7 L7,10 L3,10 L3,7 L0,7 L0,3 L3,3 Z\";" +
    " -fx-background-color:[color];")
    ,
    PENTAGON("-fx-background-radius: 0;" +
    " -fx-padding: [size]px;" +
    " -fx-background-insets: 0;" +
    " -fx-shape: \"M5,0 L10,4 L8,10 L2,10 L0,4 Z\";" +
    " -fx-background-color:[color];");



    public String getStyle(String color, int size) {
        return baseStyle
                .replace("[size]", size + "" )
                .replace("[size]", size + "" )
                .replace("[color]", color + "" );
    }

    private String baseStyle;

    public String toTransportableString() {
        return name();
    }

    public static SymbolShape fromTansportableString(String s) {
        if (StringUtils.isBlank(s)) {
            return null;
        }

        for(var e : values()){
            if(e.name().equalsIgnoreCase(s)){
                return e;
            }
        }
        return CIRCLE;
    }
}
