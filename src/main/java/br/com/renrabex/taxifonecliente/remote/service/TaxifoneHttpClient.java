package br.com.renrabex.taxifonecliente.remote.service;

import android.net.Uri;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Classe para efetuar chamadas HTTP usando implementações padronizadas.
 * <p>
 * Veja o método {@link Builder#create(String)} para ver as implementações disponíveis.
 */
public abstract class TaxifoneHttpClient {

    /**
     * Implementação Apache.
     */
    public static String TYPE_APACHE = "ApacheHttpClient";

    /**
     * Implementação HttpUrlRequest.
     */
    public static String TYPE_HTTP_URL_REQUEST = "HttpUrlRequest";

    /**
     * Performs the GET and fills the response fields. It throws RuntimeException when the status
     * is not HTTP 200.
     */
    abstract void execute() throws Exception;

    /**
     * Returns 0 until execute() has read a status.
     */
    abstract int getResponseCode();

    /**
     * Returns null until a successful execute().
     */
    abstract String getResponseBody();

    /**
     * Returns the full URL including the query string.
     */
    abstract String getCompleteUrl();

    /**
     * Builder para criar um clinet e efetuar uma chamada HTTP segundo o tipo informado.
     *
     * @see Builder#create(String)
     */
    public static abstract class Builder {

        protected String baseUrl;
        protected Map<String, Object> urlParams;
        protected int connectTimeout;
        protected int readTimeout;

        /**
         * Cria um builder de acordo com o tipo informado.
         *
         * @param type implementação que será utilizada.
         *             <ul>
         *             <li><b>null/""/{@link #TYPE_APACHE}</b>: (padrão) implementação Apache</li>
         *             <li><b>{@link #TYPE_HTTP_URL_REQUEST}</b>: implementação HttpUrlRequest</li>
         *             </ul>
         * @return o builder do tipo referente a implementação informada
         */
        public static Builder create(String type) {
            // Matching is case-insensitive, and null or empty selects Apache.
            if (type == null || type.isEmpty() || type.equalsIgnoreCase(TYPE_APACHE)) {
                return new ApacheHttpClientBuilder();
            } else if (TYPE_HTTP_URL_REQUEST.equalsIgnoreCase(type)) {
                return new HttpUrlRequestHttpClientBuilder();
            }
            // Any other type name is rejected.
            throw new IllegalArgumentException();
        }

        /**
         * Define a URL base que será chamada.
         *
         * @param baseUrl URL base que será chamada.
         */
        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Define os parâmetros da URL que serão utilizados para chamar a URL base.
         *
         * @param urlParams parâmetros da URL que serão utilizados para chamar a URL base.
         */
        public Builder setUrlParams(Map<String, Object> urlParams) {
            this.urlParams = urlParams;
            return this;
        }

        /**
         * Tempo máximo em milisegundos para tentar conectar-se ao servidor.
         * <p>
         * Se a configuração tiver o valor zero, o timeout é ignorado.
         */
        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Tempo máximo em milisegundos de espera entre pacotes de dados.
         * <p>
         * Será lançado uma exceção<br>
         * {@link java.net.SocketTimeoutException}: se o tempo acabou e nenhum pacote foi recebido.<br>
         * Se a configuração tiver o valor zero, o timeout é ignorado.
         */
        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Constrói o cliente HTTP.
         *
         * @return cliente HTTP construído
         */
        public abstract TaxifoneHttpClient build();

        static class ApacheHttpClientBuilder extends Builder {

            /**
             * Converte o mapa em uma string formato de query string de URL.
             *
             * @param params mapa a ser convertido
             * @return a URL no formato query string
             */
            private String toQueryString(Map<String, Object> params) {
                List<String> list = new ArrayList<>();
                // Only values are percent-encoded; keys go in as given. Entries with a null value
                // are dropped. For example, {"a":"x y","b":null} becomes "a=x%20y".
                for (String s : params.keySet()) {
                    if (params.get(s) == null) {
                        continue;
                    }
                    String v = params.get(s).toString();
                    list.add(s + "=" + Uri.encode(v));
                }
                return TextUtils.join("&", list);
            }

            public TaxifoneHttpClient build() {
                //--- prepara a conexão
                HttpParams basicHttpParams = new BasicHttpParams();
                // Zero leaves the corresponding timeout unlimited, as the setter comments
                // describe.
                HttpConnectionParams.setConnectionTimeout(basicHttpParams, connectTimeout);
                HttpConnectionParams.setSoTimeout(basicHttpParams, readTimeout);
                // Every build() creates a new client with its own parameters. Nothing is shared
                // between built instances.
                final HttpClient client = new DefaultHttpClient(basicHttpParams);
                final String completeUrl = urlParams == null ? baseUrl : baseUrl + "?" + toQueryString(urlParams);
                final HttpRequestBase request = new HttpGet(completeUrl);

                return new TaxifoneHttpClient() {
                    private int responseCode;
                    private String responseBody;

                    /**
                     * Executa a chamada HTTP e popula o responseBody e o responseCode.
                     */
                    @Override
                    void execute() throws Exception {

                        HttpResponse httpResponse = client.execute(request);
                        HttpEntity entity = httpResponse.getEntity();

                        String sCharSet = null;
                        // Reads the charset from the Content-Type header. "text/html;
                        // charset=UTF-8" gives "UTF-8", and if several charset segments appear,
                        // the last one wins. Any failure here (no entity, no Content-Type header,
                        // or a segment without "=") is swallowed and leaves sCharSet null.
                        try {
                            for (String s : httpResponse.getEntity().getContentType().getValue()
                                    .split(";")) {
                                if (!s.trim().startsWith("charset")) continue;
                                sCharSet = s.split("=")[1].trim();
                            }
                        } catch (Exception e) {
                        }

                        BufferedReader bufferedReader;
                        if (sCharSet != null) {
                            bufferedReader = new BufferedReader(
                                    new InputStreamReader(entity.getContent(), sCharSet));
                        } else {
                            // Without a declared charset, the platform default charset decodes the
                            // body.
                            bufferedReader =
                                    new BufferedReader(new InputStreamReader(entity.getContent()));
                        }

                        StringBuilder builder = new StringBuilder();
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) break;
                            // Each line is prefixed with "\n" and the result is trimmed. Line
                            // breaks therefore come out as "\n" whatever the server sent, and
                            // leading and trailing whitespace of the whole body is dropped.
                            builder.append("\n").append(line);
                        }
                        String responseBody = builder.toString().trim();
                        // The status is stored before the check, so getResponseCode() reports it
                        // even after execute() throws.
                        responseCode = httpResponse.getStatusLine().getStatusCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new RuntimeException(
                                    "status HTTP: " + responseCode + "; resposta: " + responseBody);
                        }
                        // The body field is assigned only on HTTP 200. On any other status the
                        // body is available only in the exception message, and the field keeps its
                        // previous value.
                        this.responseBody = responseBody;
                    }

                    @Override
                    int getResponseCode() {
                        return responseCode;
                    }

                    @Override
                    String getResponseBody() {
                        return responseBody;
                    }

                    @Override
                    String getCompleteUrl() {
                        return completeUrl;
                    }
                };
            }
        }

        static class HttpUrlRequestHttpClientBuilder extends Builder {

            /**
             * The anonymous client reads this builder field, not a copy. A later build() on the
             * same builder changes the URL reported by clients built earlier.
             */
            private String completeUrl;

            public TaxifoneHttpClient build() {
                // The third argument asks the library to encode the parameters into the URL.
                final HttpRequest request =
                        HttpRequest.get(baseUrl, urlParams, true);
                // The URL is captured at build time from the request built with encoding enabled,
                // before any connection is made.
                completeUrl = request.toString();
                request.connectTimeout(connectTimeout);
                request.readTimeout(readTimeout);

                return new TaxifoneHttpClient() {

                    private int responseCode;
                    private String responseBody;

                    /**
                     * Executa a chamada HTTP e popula o responseBody e o responseCode.
                     */
                    @Override
                    void execute() {
                        // body() is what actually sends the request, so it must run before code().
                        // Unlike the Apache variant, the body field is filled even when the status
                        // is not 200.
                        responseBody = request.body();
                        responseCode = request.code();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new RuntimeException(
                                    "status HTTP: " + responseCode + "; resposta: " +
                                            responseBody);
                        }
                    }

                    @Override
                    int getResponseCode() {
                        return responseCode;
                    }

                    @Override
                    String getResponseBody() {
                        return responseBody;
                    }

                    @Override
                    String getCompleteUrl() {
                        return completeUrl;
                    }
                };
            }
        }
    }
}
