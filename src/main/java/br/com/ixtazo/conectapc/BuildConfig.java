package br.com.ixtazo.conectapc;

public final class BuildConfig {
  public static final boolean CONTROL = Boolean.parseBoolean(null);
public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.ixtazo.conectapc.cliente";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ver";
  public static final int VERSION_CODE = 20303;
  public static final String VERSION_NAME = "2.3.3";
}
