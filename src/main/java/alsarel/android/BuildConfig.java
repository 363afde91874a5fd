package alsarel.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "alsarel.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 56;
    public static final String VERSION_NAME = "0.2.41";
    public static final String DEV_CERT_SHA256 = "f21f93abeeb9f7699d93457ecce65bbd6b2d1b3b09f9f8e74d43b52e44d9e77f";
    public static final String DEV_CERT_SHA256_LEGACY = "f21f93abeeb9f7699d93457ecce65bbd6b2d1b3b09f9f8e74d43b52e44d9e77f";
}
