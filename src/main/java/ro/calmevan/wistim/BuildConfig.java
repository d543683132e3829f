package ro.calmevan.wistim;

public final class BuildConfig {
	public static final String APPLICATION_ID = "ro.calmevan.wistim";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
	public static final int VERSION_CODE = 87;
	public static final String VERSION_NAME = "3.6.1";
}
