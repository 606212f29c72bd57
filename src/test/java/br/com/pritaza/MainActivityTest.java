/*
 * Checks MainActivity through the helpers in Iniciar, with the app started the way Android starts
 * it. The tests cover the start address, WebView settings, notification channels, inset padding
 * and splash timing, then restoring after rotation and how a notification's caminho becomes an
 * address. They also cover where each link is routed, the offline page, the Back button, the
 * bridge methods, the settings screens and the page's file input. The request proxy built by
 * pedido and the chooser parameters built by entrada let the tests call the WebView callbacks
 * directly, without a network.
 */
package br.com.pritaza;

import static br.com.pritaza.Iniciar.abertura;
import static br.com.pritaza.Iniciar.abrir;
import static br.com.pritaza.Iniciar.pagina;
import static br.com.pritaza.Iniciar.ponte;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Every expected address is built from this one: the caminho "/encomendas" becomes INICIO +
   * "encomendas", without the leading slash.
   */
  private static final String INICIO = "https://portaria.example/app/";

  private static WebResourceRequest pedido(String url, boolean principal) {
    // The proxy returns the parsed URL for getUrl and the boolean for every other call, so
    // isForMainFrame reports principal; a method with another return type, such as getMethod,
    // would fail with a ClassCastException.
    return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class},
        (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : principal);
  }

  @Test
  public void abreOPainelComAberturaCanaisEBarrasComoPadding() throws Exception {
    Activity tela = abrir(null).get();
    WebView pagina = pagina(tela);
    assertEquals(INICIO, shadowOf(pagina).getLastLoadedUrl());
    assertTrue(pagina.getSettings().getJavaScriptEnabled());
    assertTrue(pagina.getSettings().getDomStorageEnabled());
    assertTrue(pagina.getSettings().getUserAgentString().endsWith(" PritaZaApp/1.0.1-teste"));
    NotificationManager gerente = tela.getSystemService(NotificationManager.class);
    assertNotNull(gerente.getNotificationChannel("avisos"));
    assertNotNull(gerente.getNotificationChannel("chamados"));

    ViewGroup caixa = (ViewGroup) pagina.getParent();
    // The bars are 40 at the top and 20 at the bottom, and the keyboard is 300 at the bottom; the
    // asserts show that the top padding is 40 and the keyboard's 300 wins over the bars' 20.
    caixa.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertEquals(40, caixa.getPaddingTop());
    assertEquals(300, caixa.getPaddingBottom());

    assertEquals(View.VISIBLE, abertura(tela).getVisibility());
    // The splash goes once the start page finishes, but only after some delay, so one second of
    // looper time is run first.
    shadowOf(pagina).getWebViewClient().onPageFinished(pagina, INICIO);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.GONE, abertura(tela).getVisibility());
  }

  @Test
  public void aberturaSaiSozinhaEmOitoSegundos() throws Exception {
    Activity tela = abrir(null).get();
    // Still visible at 7 s but gone at 9 s places the splash timeout between those two times.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertEquals(View.VISIBLE, abertura(tela).getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.GONE, abertura(tela).getVisibility());
  }

  @Test
  public void rotacaoRestauraAPagina() throws Exception {
    ActivityController<MainActivity> controle = abrir(null);
    // The extra history entry makes the current address differ from INICIO, so the assert after
    // recreate shows restored state and not a fresh load.
    shadowOf(pagina(controle.get())).pushEntryToHistory(INICIO + "encomendas");
    controle.recreate();
    assertEquals(INICIO + "encomendas", pagina(controle.get()).getUrl());
  }

  @Test
  public void caminhoDoAvisoAbreNoInicioENoAppAberto() throws Exception {
    ActivityController<MainActivity> controle = abrir("/encomendas");
    assertEquals(INICIO + "encomendas", shadowOf(pagina(controle.get())).getLastLoadedUrl());
    // newIntent stands for a tap while the app is already open; the same page loads the new
    // address.
    controle.newIntent(new Intent().putExtra("caminho", "/chamados/7"));
    assertEquals(INICIO + "chamados/7", shadowOf(pagina(controle.get())).getLastLoadedUrl());
    // A rejected caminho loads nothing, so the last address stays on chamados/7.
    controle.newIntent(new Intent().putExtra("caminho", "/../admin"));
    assertEquals(INICIO + "chamados/7", shadowOf(pagina(controle.get())).getLastLoadedUrl());
  }

  @Test
  public void caminhoEstranhoEDescartado() {
    // These are a protocol-relative host, a dot-dot segment, a space, a backslash, a missing
    // leading slash and a 501-character path; each must give null.
    for (String caminho : new String[]{"//mal.example/app", "/../admin", "/a b", "/a\\b",
        "encomendas", "/" + "a".repeat(500)}) {
      assertNull(caminho, MainActivity.enderecoDoCaminho(caminho));
    }
  }

  @Test
  public void linksDoAppFicamARaizVaiProFundoEORestoAbreFora() throws Exception {
    Activity tela = abrir(null).get();
    WebView pagina = pagina(tela);
    WebViewClient guarda = shadowOf(pagina).getWebViewClient();
    ShadowActivity sombra = shadowOf(tela);
    // False keeps the load in the WebView: addresses under INICIO stay, and so does this other
    // host.
    assertFalse(guarda.shouldOverrideUrlLoading(pagina, pedido(INICIO + "x", true)));
    assertFalse(guarda.shouldOverrideUrlLoading(pagina, pedido("https://www.encomendas.example/app", true)));
    // "/appx" only shares a prefix with "/app/", so it opens outside the app through ACTION_VIEW
    // with that address.
    assertTrue(guarda.shouldOverrideUrlLoading(pagina, pedido("https://portaria.example/appx", true)));
    assertEquals(Uri.parse("https://portaria.example/appx"), sombra.getNextStartedActivity().getData());
    assertTrue(guarda.shouldOverrideUrlLoading(pagina, pedido("http://portaria.example/app/", true)));
    assertEquals(Intent.ACTION_VIEW, sombra.getNextStartedActivity().getAction());
    assertFalse(sombra.isTaskMovedToBack());
    // The site root starts no activity; it moves the task to the back instead.
    assertTrue(guarda.shouldOverrideUrlLoading(pagina, pedido("https://portaria.example/", true)));
    assertTrue(sombra.isTaskMovedToBack());
    assertNull(sombra.getNextStartedActivity());
  }

  @Test
  public void linkIntentSoAbreAtividadeNavegavel() throws Exception {
    Activity tela = abrir(null).get();
    WebView pagina = pagina(tela);
    WebViewClient guarda = shadowOf(pagina).getWebViewClient();
    // The link names a component and a selector (SEL); the started Intent must have both cleared
    // and carry CATEGORY_BROWSABLE, so only activities that accept browsable links can receive it.
    guarda.shouldOverrideUrlLoading(pagina, pedido(
        "intent://abrir#Intent;scheme=app;component=outro.app/.Interna;SEL;action=X;end", true));
    Intent aberto = shadowOf(tela).getNextStartedActivity();
    assertTrue(aberto.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(aberto.getComponent());
    assertNull(aberto.getSelector());
    // A malformed intent: link is still consumed (true), and nothing is started.
    assertTrue(guarda.shouldOverrideUrlLoading(pagina, pedido("intent:#Intent;S.x;end", true)));
    assertNull(shadowOf(tela).getNextStartedActivity());
  }

  @Test
  public void erroNaPaginaPrincipalMostraSemInternetETentarDeNovoRecarrega() throws Exception {
    Activity tela = abrir(null).get();
    WebView pagina = pagina(tela);
    WebViewClient guarda = shadowOf(pagina).getWebViewClient();
    // An error on a subresource (principal false) is ignored; only a main-frame error swaps in the
    // offline asset.
    guarda.onReceivedError(pagina, pedido(INICIO + "logo.png", false), null);
    assertEquals(INICIO, shadowOf(pagina).getLastLoadedUrl());
    guarda.onReceivedError(pagina, pedido(INICIO, true), null);
    assertEquals("file:///android_asset/sem-internet.html", shadowOf(pagina).getLastLoadedUrl());
    // The \A delimiter makes Scanner return the whole asset as one token.
    String html = new Scanner(tela.getAssets().open("sem-internet.html")).useDelimiter("\\A").next();
    assertTrue(html.contains("PritaZaNativo.tentarDeNovo()"));
    // Calling tentarDeNovo the way the offline page's button does reloads INICIO.
    ponte(tela, "tentarDeNovo");
    assertEquals(INICIO, shadowOf(pagina).getLastLoadedUrl());
  }

  @Test
  public void voltarAndaNoHistoricoSenaoVaiProFundo() throws Exception {
    Activity tela = abrir(null).get();
    // When the page can go back, Back calls goBack once and keeps the task; otherwise it moves the
    // task to the back instead of finishing.
    shadowOf(pagina(tela)).setCanGoBack(true);
    tela.onBackPressed();
    assertEquals(1, shadowOf(pagina(tela)).getGoBackInvocations());
    assertFalse(shadowOf(tela).isTaskMovedToBack());
    shadowOf(pagina(tela)).setCanGoBack(false);
    tela.onBackPressed();
    assertTrue(shadowOf(tela).isTaskMovedToBack());
  }

  @Test
  public void ponteDizPlataformaEVersao() throws Exception {
    Activity tela = abrir(null).get();
    assertEquals("android", ponte(tela, "plataforma"));
    assertEquals(BuildConfig.VERSION_NAME, ponte(tela, "versao"));
  }

  @Test
  public void ajusteDoAvisoAbreNotificacoesSenaoDetalhesDoApp() throws Exception {
    Activity tela = abrir(null).get();
    // On the first call nothing is checked, so the notification settings screen is started with
    // the package extra.
    ponte(tela, "abrirAjusteDoAviso");
    Intent ajuste = shadowOf(tela).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajuste.getAction());
    assertEquals("br.com.pritaza.teste", ajuste.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    Intent detalhes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:br.com.pritaza.teste"));
    shadowOf(tela.getPackageManager()).addResolveInfoForIntent(detalhes, atividade("ajustes"));
    // With checkActivities(true), starting an intent that nothing resolves throws; only the
    // details screen is registered, so the notification settings start fails and the bridge must
    // fall back to details.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ponte(tela, "abrirAjusteDoAviso");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(tela).getNextStartedActivity().getAction());
  }

  /**
   * Builds a minimal ResolveInfo, so the package manager sees some activity handling the intent it
   * is added for.
   */
  private static ResolveInfo atividade(String pacote) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = pacote;
    info.activityInfo.name = pacote + ".Tela";
    return info;
  }

  /** The page's file input: accepted types and whether it asks for capture. */
  private static WebChromeClient.FileChooserParams entrada(boolean captura, String... tipos) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return tipos; }
      @Override public boolean isCaptureEnabled() { return captura; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
  }

  /**
   * Uri.EMPTY marks "callback not called yet", so a null result can be told apart from no answer;
   * mostrar resets it before each chooser.
   */
  private Uri[] recebido = {Uri.EMPTY};

  /** Opens the page's file input; returns the activity that it starts. */
  private Intent mostrar(Activity tela, boolean captura, String tipo) {
    recebido = new Uri[]{Uri.EMPTY};
    WebChromeClient janelas = shadowOf(pagina(tela)).getWebChromeClient();
    // onShowFileChooser returning true means the activity kept the callback; the lambda stores
    // whatever array it later returns.
    assertTrue(janelas.onShowFileChooser(pagina(tela), uris -> recebido = uris, entrada(captura, tipo)));
    return shadowOf(tela).getNextStartedActivity();
  }

  @Test
  public void fotoDoSeletorOuDaCameraVoltaPraPagina() throws Exception {
    Activity tela = abrir(null).get();
    shadowOf(tela.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), atividade("camera"));
    assertNull(mostrar(tela, false, "application/pdf").getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

    Intent seletor = mostrar(tela, false, "image/*");
    Intent camera = (Intent) seletor.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    Uri destino = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera writes to a URI under the package's ".fotos" authority; the file sits in
    // cache/fotos, named by the URI's last segment.
    assertEquals("br.com.pritaza.teste.fotos", destino.getAuthority());
    Uri escolhida = Uri.parse("content://galeria/1");
    shadowOf(tela).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(escolhida));
    assertArrayEquals(new Uri[]{escolhida}, recebido);

    camera = mostrar(tela, true, "image/*");
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    destino = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The three bytes stand in for the photo the camera would write; with RESULT_OK and no data,
    // the page still gets destino, so the file is what counts.
    try (FileOutputStream foto = new FileOutputStream(new File(new File(tela.getCacheDir(), "fotos"), destino.getLastPathSegment()))) {
      foto.write(new byte[]{1, 2, 3});
    }
    shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{destino}, recebido);
  }

  @Test
  public void cancelarOuFotoVaziaDaNull() throws Exception {
    Activity tela = abrir(null).get();
    shadowOf(tela.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), atividade("camera"));
    shadowOf(tela).receiveResult(mostrar(tela, false, "image/*"), Activity.RESULT_CANCELED, null);
    assertNull(recebido);
    // A capture that returns OK but leaves no photo file gives null, the same as a cancelled
    // chooser.
    shadowOf(tela).receiveResult(mostrar(tela, true, "image/*"), Activity.RESULT_OK, null);
    assertNull(recebido);
  }
}
