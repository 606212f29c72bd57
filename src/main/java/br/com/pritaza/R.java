package br.com.pritaza;

/** Endereço de cada peça do app 'Aviso de Entrega'. */
public final class R {
  private R() {}
  public static final class color {
    public static int verde = 0x7f020011;
    private color() {}
  }

  public static final class drawable {
    public static int abertura = 0x7f040000;
    public static int ic_launcher_foreground = 0x7f04001c;
    public static int ic_notificacao = 0x7f04001d;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a001c;
    public static int google_api_key = 0x7f0a001d;
    public static int google_app_id = 0x7f0a001e;
    public static int google_storage_bucket = 0x7f0a001f;
    public static int project_id = 0x7f0a0020;
    private string() {}
  }

  public static final class xml {
    public static int caminhos_das_fotos = 0x7f0d0000;
    private xml() {}
  }
}
