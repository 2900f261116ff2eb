package com.solrirel.license4;

public interface ExternalLinks {
    String TERMS_URL = "https://www.vendor.example/terms";
    String DOWNLOADS_URL = "https://www.vendor.example/downloads";
    String PRICING_URL = "https://www.vendor.example/pricing";
    String RELEASE_NOTES_URL = "https://www.vendor.example/release_notes";
    String HOME_URL = "https://www.vendor.example";
    String MEMORY_FAQ_URL = "https://www.vendor.example/faq/product4/memory";
    String TRANSLATION_FAQ_URL = "https://vendor.example/faq/product4/translation-team";
    String FACEBOOK_URL = "http://www.facebook.com/ExampleVendor";
    String LINKEDIN_URL = "https://www.linkedin.com/company/examplevendor/";
    String YOUTUBE_URL = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
    String COMMENTING_MODELS_FAQ_URL = "https://vendor.example/faq/product4/commenting-models";
    String SUPPORT_EMAIL_URL = "mailto:support@vendor.example";
    String LICENSE_PROBLEM_URL = "https://www.vendor.example/faq/license-and-installation/license-problem";
    String PATH_ANALYSIS_DOC_URL = "https://www.vendor.example/documentation/algorithms-and-techniques/path-analysis-and-process";
    String GSCA_DOC_URL = "https://www.vendor.example/documentation/algorithms-and-techniques/gsca";
    String GSCA_BOOTSTRAPPING_DOC_URL = "https://www.vendor.example/documentation/algorithms-and-techniques/gsca-bootstrapping";
    String CBSEM_DOC_URL = "https://www.vendor.example/documentation/algorithms-and-techniques/cbsem";
    String CBSEM_BOOTSTRAPPING_DOC_URL = "https://www.vendor.example/documentation/algorithms-and-techniques/cbsem-bootstrapping";
    String CBSEM_BOOTSTRAPPING_FAQ_URL = "https://www.vendor.example/faq/product4/cbsem-bootstrapping-issues";
    String PATH_ANALYSIS_BOOTSTRAPPING_DOC_URL = "https://www.vendor.example/documentation/algorithms-and-techniques/path-analysis-and-process-bootstrapping";
    String LOGISTIC_REGRESSION_DOC_URL = "https://www.vendor.example/documentation/algorithms-and-techniques/logistic-regression";
    String LICENSE_PROBLEM_FAQ_URL = "https://vendor.example/faq/license-and-installation/license-problem";
    String BIT_PROBLEM_FAQ_URL = "https://vendor.example/faq/license-and-installation/bit-problem";
    String OFFLINE_ACTIVATION_URL = "https://www.vendor.example/offline-activation";
    String PRICING_PAGE_URL = "https://www.vendor.example/pricing";
}
