package br.com.pritaza;

public final class BuildConfig {
  public static final String APPLICATION_ID = "br.com.pritaza.teste";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.1-teste";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String ENDERECO_INICIAL = "https://portaria.example/app/";
}
