package br.com.pritaza;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Casca do app. Abre o painel web dentro de uma tela do Android. Aqui a
 * gente só abre a página, deixa o botão Voltar funcionar, recebe a foto e
 * entrega o token do push.
 */
public class MainActivity extends Activity {

  /** Endereço que o app abre: o painel, em https. */
  static final String ENDERECO_INICIAL = BuildConfig.ENDERECO_INICIAL;

  /** Onde o app do servidor fica; tudo fora disso abre no navegador. */
  private static final String CASA = "portaria.example";

  /** Só o que está aqui fica na tela. */
  private static final String APP = "/app/";

  private static final int PEDIDO_DE_ARQUIVO = 1;
  private static final int PEDIDO_DE_PUSH = 2;

  private WebView tela;
  private ValueCallback<Uri[]> esperandoArquivo;
  private Uri enderecoDaCamera;
  private File arquivoDaCamera;

  /** Tela de abertura do app: local, no APK, cobre a página enquanto ela
   *  carrega. Mora num ImageView do próprio Android (drawable/abertura). */
  private View abertura;

  private static final int COR_DO_FUNDO = 0xFF0F1513;

  /** Nome da função da página que recebe a resposta do push. */
  private static final String RESPOSTA_DO_PUSH = "__pritazaPush";

  /** Endereço que o app deve abrir por pedido de notificação tocada
   *  (caminho no extra do intent). Só vale se o destino continuar no app
   *  do servidor. */
  static String enderecoDoAviso(Intent intencao) {
    if (intencao == null) return null;
    return enderecoDoCaminho(intencao.getStringExtra("caminho"));
  }

  /** Junta um caminho curto com o endereço do painel. Só aceita caminhos
   *  simples; se vier coisa estranha (barra dupla, espaço, contrabarra,
   *  "..", caminho longo demais) a gente descarta. */
  static String enderecoDoCaminho(String caminho) {
    if (caminho == null || caminho.length() > 500
        || !caminho.matches("/[^\\s\\\\]*")
        || caminho.startsWith("//")
        || caminho.contains("..")) return null;
    // All trailing slashes are stripped so the join never produces "//".
    String casa = ENDERECO_INICIAL;
    while (casa.endsWith("/")) casa = casa.substring(0, casa.length() - 1);
    String endereco = casa + caminho;
    return eDoApp(Uri.parse(endereco)) ? endereco : null;
  }

  @Override
  @SuppressWarnings("SetJavaScriptEnabled") // o painel do servidor PRECISA de JavaScript
  protected void onCreate(Bundle salvo) {
    super.onCreate(salvo);
    tela = new WebView(this);
    setContentView(moldura(tela));
    prepararVoltar();

    WebSettings ajustes = tela.getSettings();
    ajustes.setJavaScriptEnabled(true);            // o painel do servidor PRECISA de JavaScript
    ajustes.setDomStorageEnabled(true);             // cache e armazenamento do app do servidor
    // Lets the page play sound, such as an alert, without a tap first.
    ajustes.setMediaPlaybackRequiresUserGesture(false);
    // Conteúdo http dentro da página https fica bloqueado.
    ajustes.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Example suffix: " PritaZaApp/1.0.1-teste". The page and server can use it to tell the
    // app from a browser.
    ajustes.setUserAgentString(ajustes.getUserAgentString() + " PritaZaApp/" + BuildConfig.VERSION_NAME);
    // Sem essa ponte, a página não enxerga o celular.
    tela.addJavascriptInterface(new Ponte(), "PritaZaNativo");
    tela.setWebViewClient(new Guarda());
    tela.setWebChromeClient(new Janelas());
    // O canal da notificação tem que existir antes da primeira chegar.
    // Criar em todo início é barato e idempotente.
    Avisos.criarCanais(this);
    // O endereço vindo da notificação ganha; sem ele, o retorno de
    // rotação (salvo) restaura a página do jeito que estava; senão, início.
    String doAviso = enderecoDoAviso(getIntent());
    // Priority order: the notification's address, then the saved WebView state, then the start
    // page.
    if (doAviso != null) tela.loadUrl(doAviso);
    else if (salvo != null) tela.restoreState(salvo);
    else tela.loadUrl(ENDERECO_INICIAL);
    // Rede de proteção: se a página nunca terminar de carregar, a
    // abertura sai sozinha depois deste tempo.
    tela.postDelayed(this::tirarAbertura, 8000L);
  }

  @Override
  protected void onNewIntent(Intent intencao) {
    super.onNewIntent(intencao);
    // Keeps getIntent on the latest intent.
    setIntent(intencao);
    // Notificação tocada com o app já aberto: vai pro endereço dela.
    String doAviso = enderecoDoAviso(intencao);
    if (doAviso != null && tela != null) tela.loadUrl(doAviso);
  }

  private View telaDeAbertura() {
    FrameLayout fundo = new FrameLayout(this);
    fundo.setBackgroundColor(COR_DO_FUNDO);
    // Engole todo toque enquanto a abertura cobre a página que carrega atrás.
    fundo.setClickable(true);
    ImageView marca = new ImageView(this);
    marca.setImageResource(R.drawable.abertura);
    // 128 dp in pixels. At density 2.75 that is 352 px.
    int lado = (int) (128 * getResources().getDisplayMetrics().density);
    fundo.addView(marca, new FrameLayout.LayoutParams(lado, lado, Gravity.CENTER));
    return fundo;
  }

  /** Some a tela de abertura com um fade curto, se ela ainda estiver visível. */
  private void tirarAbertura() {
    if (abertura == null || abertura.getVisibility() != View.VISIBLE) return;
    // GONE at the end stops the cover from swallowing touches after the fade.
    abertura.animate().alpha(0f).setDuration(250).withEndAction(() -> abertura.setVisibility(View.GONE)).start();
  }

  @Override
  protected void onSaveInstanceState(Bundle saida) {
    super.onSaveInstanceState(saida);
    // Saves the back history. onCreate restores it only when no notification address came in.
    tela.saveState(saida);
  }

  /** Não desenha debaixo da câmera nem das barras. */
  private FrameLayout moldura(WebView conteudo) {
    FrameLayout caixa = new FrameLayout(this);
    caixa.setBackgroundColor(COR_DO_FUNDO);
    conteudo.setBackgroundColor(COR_DO_FUNDO);
    caixa.addView(conteudo, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // A tela de abertura nasce POR CIMA da página (z-order: criada depois
    // = desenhada por cima).
    abertura = telaDeAbertura();
    caixa.addView(abertura, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Tela cheia com barras transparentes; as barras, o recorte da câmera
      // e o teclado viram padding do conteúdo.
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
      getWindow().setNavigationBarColor(Color.TRANSPARENT);
      // Bars, camera cutout and keyboard all become padding, so the keyboard pushes the page up.
      // CONSUMED stops the children from applying them again.
      caixa.setOnApplyWindowInsetsListener((v, i) -> {
        Insets r = i.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(r.left, r.top, r.right, r.bottom);
        return WindowInsets.CONSUMED;
      });
    } else {
      getWindow().setStatusBarColor(COR_DO_FUNDO);
      getWindow().setNavigationBarColor(COR_DO_FUNDO);
    }
    return caixa;
  }

  private void prepararVoltar() {
    // From Android 13 the dispatcher handles Back. Older versions reach voltar through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::voltar);
    }
  }

  private void voltar() {
    // moveTaskToBack keeps the activity and the page alive instead of finishing them.
    if (tela.canGoBack()) tela.goBack();
    else moveTaskToBack(true);
  }

  @Override
  @SuppressWarnings("deprecation") // ficou para versões antigas do Android
  public void onBackPressed() {
    voltar();
  }

  // ===== Domínio do servidor = fica no app, o resto abre fora =====

  /** Aceita só endereço https dos domínios do servidor. */
  static boolean eDeCasa(Uri uri) {
    String host = uri.getHost();
    // Only exact host matches count, so "x.portaria.example" is outside.
    return "https".equals(uri.getScheme()) && host != null
        && (host.equals(CASA)
            || host.equals("encomendas.example") || host.equals("www.encomendas.example"));
  }

  /** Continua no app só o que está em /app; o resto abre no navegador. */
  static boolean eDoApp(Uri uri) {
    String caminho = uri.getPath();
    // "/app" and "/app/..." match. "/appx" does not.
    return eDeCasa(uri) && caminho != null
        && (caminho.equals("/app") || caminho.startsWith(APP));
  }

  private class Guarda extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest pedido) {
      Uri uri = pedido.getUrl();
      // Returning false lets the WebView load the address itself.
      if (eDoApp(uri)) return false;
      String caminho = uri.getPath();
      // A raiz do site não abre no app: o app vai pro fundo.
      if (eDeCasa(uri) && (caminho == null || caminho.isEmpty() || caminho.equals("/"))) {
        moveTaskToBack(true);
        return true;
      }
      abrirFora(uri);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Página carregada: a abertura sai.
      tirarAbertura();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest pedido, WebResourceError erro) {
      // Only main-frame failures swap in the offline page. Failed images or scripts are ignored.
      // tentarDeNovo reloads ENDERECO_INICIAL from there.
      if (pedido.isForMainFrame()) {
        view.loadUrl("file:///android_asset/sem-internet.html");
      }
    }
  }

  /** Abre o endereço fora do app (navegador ou outro app). */
  private void abrirFora(Uri uri) {
    try {
      Intent intencao;
      // Endereço "intent:": só abre atividade navegável, sem componente
      // nem seletor escolhidos pela página.
      if ("intent".equals(uri.getScheme())) {
        // BROWSABLE plus a cleared component and selector mean the page can only reach activities
        // that accept links, never one it names directly.
        intencao = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        intencao.addCategory(Intent.CATEGORY_BROWSABLE);
        intencao.setComponent(null);
        intencao.setSelector(null);
      } else {
        intencao = new Intent(Intent.ACTION_VIEW, uri);
      }
      startActivity(intencao);
    } catch (ActivityNotFoundException | URISyntaxException e) {
      // Sem app ou intent malformado: fica no lugar.
    }
  }

  private class Janelas extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> resposta,
                                     FileChooserParams params) {
      // The WebView waits for an answer on every callback. The old one gets null before it is
      // replaced, so the page's file input does not stay stuck.
      if (esperandoArquivo != null) esperandoArquivo.onReceiveValue(null);
      esperandoArquivo = resposta;
      // Só oferecemos a câmera se o pedido aceitar imagem.
      Intent camera = aceitaImagem(params) ? intencaoDaCamera() : null;
      // Captura pedida = a câmera abre direto; senão, o seletor, com a
      // câmera como opção extra.
      Intent pedido;
      if (params.isCaptureEnabled() && camera != null) {
        pedido = camera;
      } else {
        pedido = Intent.createChooser(params.createIntent(), "Escolher foto");
        if (camera != null) pedido.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
      }
      try {
        startActivityForResult(pedido, PEDIDO_DE_ARQUIVO);
        return true;
      } catch (ActivityNotFoundException e) {
        // Nothing can open the request. The callback is still answered, and false tells the
        // WebView no chooser is showing.
        esperandoArquivo = null;
        resposta.onReceiveValue(null);
        return false;
      }
    }
  }

  /** O pedido aceita imagem? Sem tipos definidos, todo mundo aceita. */
  private static boolean aceitaImagem(WebChromeClient.FileChooserParams params) {
    String[] tipos = params.getAcceptTypes();
    if (tipos == null || tipos.length == 0) return true;
    for (String t : tipos) {
      // Tipo vazio, qualquer imagem ou "*/*": a página pode chamar a foto.
      if (t == null || t.isEmpty() || t.startsWith("image") || t.equals("*/*")) return true;
    }
    return false;
  }

  /** Intent da câmera apontando pra um arquivo no cache, ou null se não
   *  há câmera ou a pasta não pôde ser criada. */
  private Intent intencaoDaCamera() {
    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (camera.resolveActivity(getPackageManager()) == null) return null;
    File pasta = new File(getCacheDir(), "fotos");
    if (!pasta.exists() && !pasta.mkdirs()) return null;
    // A timestamped name gives each capture its own file. The fields hold only one pending capture
    // at a time.
    arquivoDaCamera = new File(pasta, "foto-" + System.currentTimeMillis() + ".jpg");
    // The authority must match the FileProvider declared for the app, or getUriForFile throws.
    enderecoDaCamera = FileProvider.getUriForFile(this,
        getPackageName() + ".fotos", arquivoDaCamera);
    camera.putExtra(MediaStore.EXTRA_OUTPUT, enderecoDaCamera);
    // O destino vai no extra e no ClipData, com permissão de ler e gravar.
    camera.setClipData(ClipData.newRawUri("", enderecoDaCamera));
    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    return camera;
  }

  @Override
  protected void onActivityResult(int pedido, int resultado, Intent dados) {
    super.onActivityResult(pedido, resultado, dados);
    if (pedido != PEDIDO_DE_ARQUIVO) return;
    // The callback is taken and cleared first, so every return path answers it exactly once.
    ValueCallback<Uri[]> resposta = esperandoArquivo;
    esperandoArquivo = null;
    if (resposta == null) return;
    Uri[] escolhidos = null;
    // Cancel or failure sends null, which the WebView treats as no file chosen.
    if (resultado == RESULT_OK) {
      ClipData varios = dados == null ? null : dados.getClipData();
      Uri um = dados == null ? null : dados.getData();
      // Arquivos escolhidos mandam; a foto da câmera só entra se nada
      // veio no resultado e o arquivo não está vazio.
      if (varios != null && varios.getItemCount() > 0 && !eAFotoDaCamera(varios)) {
        escolhidos = new Uri[varios.getItemCount()];
        for (int i = 0; i < varios.getItemCount(); i++) {
          escolhidos[i] = varios.getItemAt(i).getUri();
        }
      } else if (um != null) {
        escolhidos = new Uri[]{um};
      } else if (arquivoDaCamera != null && arquivoDaCamera.length() > 0) {
        escolhidos = new Uri[]{enderecoDaCamera};
      }
    }
    // Esquece a foto lembrada.
    arquivoDaCamera = null;
    enderecoDaCamera = null;
    resposta.onReceiveValue(escolhidos);
  }

  private boolean eAFotoDaCamera(ClipData clip) {
    return enderecoDaCamera != null && clip.getItemCount() == 1
        && enderecoDaCamera.equals(clip.getItemAt(0).getUri());
  }

  // ===== Notificação: a página libera e o app pede a permissão do Android =====

  private void pedirPush() {
    // Below Android 13 there is no runtime permission, so the token is fetched directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{
          Manifest.permission.POST_NOTIFICATIONS}, PEDIDO_DE_PUSH);
      return;
    }
    buscarEnderecoDoPush();
  }

  @Override
  public void onRequestPermissionsResult(int pedido, String[] permissoes, int[] respostas) {
    super.onRequestPermissionsResult(pedido, permissoes, respostas);
    if (pedido != PEDIDO_DE_PUSH) return;
    // An interrupted request comes back with empty arrays and counts as a refusal.
    if (respostas.length > 0 && respostas[0] == PackageManager.PERMISSION_GRANTED) {
      buscarEnderecoDoPush();
    } else {
      responder(RESPOSTA_DO_PUSH, erro("sem_licenca"));
    }
  }

  /** Pega o token do aparelho no Firebase e entrega à página. */
  private void buscarEnderecoDoPush() {
    try {
      FirebaseMessaging.getInstance().getToken()
          .addOnCompleteListener(tarefa -> {
            if (tarefa.isSuccessful() && tarefa.getResult() != null) {
              try {
                JSONObject r = new JSONObject();
                r.put("ok", true);
                r.put("token", tarefa.getResult());
                r.put("plataforma", "android");
                r.put("pacote", getPackageName());
                responder(RESPOSTA_DO_PUSH, r.toString());
              } catch (Exception e) {
                responder(RESPOSTA_DO_PUSH, erro("json"));
              }
            } else {
              Exception e = tarefa.getException();
              responder(RESPOSTA_DO_PUSH, erro("firebase: "
                  + (e == null ? "sem motivo" : e.getClass().getSimpleName())));
            }
          });
    } catch (Exception e) {
      // getInstance can throw when Firebase did not start. The page still gets an answer.
      responder(RESPOSTA_DO_PUSH, erro("firebase_nao_iniciou: " + e.getClass().getSimpleName()));
    }
  }

  /** Tela do Android onde o porteiro religa as notificações do app. */
  private void abrirAjusteDoAviso() {
    // Tenta a tela de notificações do app; se não existir, os detalhes do app.
    Intent ajuste = new Intent(
        Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
    try {
      startActivity(ajuste);
    } catch (ActivityNotFoundException e) {
      // Some devices have no per-app notification screen.
      try { // plano B: a tela de detalhes do próprio app
        startActivity(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())));
      } catch (ActivityNotFoundException ignorar) {
        // sem tela de ajustes: deixa como está
      }
    }
  }

  private static String erro(String motivo) {
    try {
      return new JSONObject().put("ok", false).put("erro", motivo).toString();
    } catch (Exception e) {
      // A hand-written fallback with the same shape as the other error replies.
      return "{\"ok\":false,\"erro\":\"json\"}";
    }
  }

  private void responder(String funcao, String json) {
    // JSONObject.quote turns the JSON into a JS string, so the page function receives text to
    // parse. The "&&" makes it a no-op if the page has not defined the function yet.
    String js = "window." + funcao + " && window." + funcao
        + "(" + JSONObject.quote(json) + ")";
    // evaluateJavascript must run on the UI thread, and responder may be called from elsewhere.
    runOnUiThread(() -> {
      if (tela != null) tela.evaluateJavascript(js, null);
    });
  }

  /** Funções que o JavaScript do painel chama. */
  private class Ponte {

    /** Diz à página que ela roda no app Android. */
    @JavascriptInterface
    public String plataforma() { return "android"; }

    /** A versão do app instalado. */
    @JavascriptInterface
    public String versao() { return BuildConfig.VERSION_NAME; }

    @JavascriptInterface
    public void pedirPush() {
      // JavascriptInterface methods run on a WebView background thread. Anything touching the
      // activity or the WebView is posted to the UI thread.
      runOnUiThread(MainActivity.this::pedirPush);
    }

    /** Abre os ajustes de notificação do app. */
    @JavascriptInterface
    public void abrirAjusteDoAviso() {
      runOnUiThread(MainActivity.this::abrirAjusteDoAviso);
    }

    /** Recarrega o painel no endereço inicial. */
    @JavascriptInterface
    public void tentarDeNovo() {
      runOnUiThread(() -> tela.loadUrl(ENDERECO_INICIAL));
    }
  }
}
