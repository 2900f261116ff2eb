/**
 * Declares the module com.solrirel. The requires lines list the modules it reads at compile time
 * and at run time. The exports lines make three packages' public types visible to every other
 * module. The opens lines give deep reflection on chosen packages only to the named serialization
 * and JavaFX modules. Reflective access from another module to non-public members of an unopened
 * package fails with InaccessibleObjectException, so each package whose types are bound by
 * reflection must be listed here.
 */
module com.solrirel {
    // Transitive, so any module reading com.solrirel also reads javafx.graphics and can use JavaFX
    // types that appear in this module's public API.
    requires transitive javafx.graphics;
    // A plain requires is not passed on to modules that read this one. A dependent module that
    // uses javafx.controls or javafx.base types directly must require them itself.
    requires javafx.controls;
    requires javafx.base;
    requires java.logging;
    requires java.prefs;
    requires org.apache.commons.codec;
    requires org.apache.commons.collections4;
    requires com.google.gson;
    requires java.sql;
    requires org.apache.commons.io;
    requires simple.xml;
    requires java.desktop;
    requires javafx.swing;
    requires org.kordamp.ikonli.javafx;
    requires org.kordamp.ikonli.fontawesome;
    requires org.kordamp.ikonli.material;
    requires org.kordamp.ikonli.fontawesome5;
    requires org.apache.commons.lang3;
    requires org.apache.commons.text;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.jr.ob;
    requires commons.collections;
    requires commons.math3;
    requires jdom2;
    // Test frameworks are required here without static, like any other dependency, so the module
    // system must resolve them on the module path whenever this module starts.
    requires junit;
    requires hamcrest.core;
    requires org.junit.jupiter.api;
    requires org.junit.jupiter.params;
    requires org.kordamp.ikonli.core;
    requires org.apache.poi.poi;
    requires org.apache.poi.ooxml;
    requires commons.validator;
    requires com.sandec.mdfx;
    requires java.net.http;
    requires java.management;
    requires license4j.runtime.library;
    requires org.apache.commons.net;
    requires org.apache.httpcomponents.httpclient;
    requires org.apache.httpcomponents.httpcore;
    requires com.github.oshi;
    requires org.slf4j.simple;
    requires sentry;
    requires juniversalchardet;
    requires com.install4j.runtime;
    requires org.reflections;
    requires org.assertj.core;
    requires ssj;
    requires org.apache.httpcomponents.httpmime;
    requires org.dhatim.fastexcel;
    requires org.dhatim.fastexcel.reader;
    // Static makes lombok needed at compile time but optional at run time, and it is the only
    // static dependency in this list.
    requires static lombok;
    requires com.sun.jna;
    requires atlantafx.base;
    exports com.solrirel;
    // The server package is both opened to Gson, which reflects on fields to serialize them, and
    // exported. Opens alone would not let other modules compile against its public types, and
    // exports alone would not allow reflection on its private members.
    opens com.solrirel.api.server to com.google.gson;
    exports com.solrirel.api.server;
    exports com.solrirel.api.preferences;
    // The model and report packages are opened to jackson-jr rather than Gson, so binding their
    // types with another library needs a matching opens entry.
    opens com.solrirel.api.model to com.fasterxml.jackson.jr.ob;
    opens com.solrirel.api.report to com.fasterxml.jackson.jr.ob;
    opens com.solrirel.api.matrix to com.google.gson;
    opens com.solrirel.api.resources to com.google.gson;
    // Each legacy settings subpackage is opened to simple.xml and javafx.base. A new subpackage
    // needs its own line, because opens covers exactly one package and not its subpackages.
    opens com.solrirel.api.legacy.settings to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.blindfolding to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.bootstrapping to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.bootstrappingc to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.bootstrappingProcess to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.ctapls to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.fimix to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.ipa to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.multipleregression to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.permutation to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.permutationc to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.pls to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.plsc to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.plspms to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.pos to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.predict to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.ttest to simple.xml, javafx.base;
    opens com.solrirel.api.legacy.settings.ttestc to simple.xml, javafx.base;
    // Current settings packages are opened to javafx.base and Gson but not to simple.xml, so deep
    // reflection from simple.xml into these packages fails.
    opens com.solrirel.api.settings to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.batching to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.bootstrapping to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.bootstrappingc to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.modelcomparison to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.bootstrappingProcess to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.cbsembasic to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.cbsembootstrapping to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.ctapls to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.fimix to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.gscabasic to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.gscabootstrapping to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.ipa to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.multipleregression to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.permutation to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.permutationc to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.plspca to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.cbsempca to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.pls to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.ordpls to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.ordbootstrapping to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.plsc to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.plspms to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.pos to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.predict to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.process to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.ttest to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.ttestc to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.nca to javafx.base, com.google.gson;
    opens com.solrirel.api.settings.ncapermutation to javafx.base, com.google.gson;
    // Like the other settings entries, this package is not exported, so no other module can use
    // its types at compile time. Only javafx.base and Gson get reflective access to it at run
    // time.
    opens com.solrirel.api.settings.logisticregression to javafx.base, com.google.gson;
}
