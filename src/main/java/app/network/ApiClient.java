/*
 * Builds a Retrofit instance with Gson conversion and RxJava 2 call adaptation for a base URL,
 * then creates the DataQueryApi proxy from it; callers read the public retrofit and api fields
 * after construction.
 */
package app.network;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class ApiClient {
    public Retrofit retrofit = null;
    public DataQueryApi api = null;

    public ApiClient(String baseUrl, boolean isUseLogInterceptor){
        // retrofit is null on every new instance, so this block runs once per construction.
        if(retrofit==null) {
            // A null base URL falls back to the system property named by
            // ServerApiInterface.BASE_URL_SETTING, with a built-in default when that property is
            // unset.
            if(baseUrl == null)
                baseUrl = System.getProperty(ServerApiInterface.BASE_URL_SETTING, "http://www.api.example/service/");

            if (isUseLogInterceptor) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                // As an application interceptor it runs before the network logging interceptor, so
                // logged requests already carry the client IP header.
                httpClient.addInterceptor(new ClientIpInterceptor());
                httpClient.addNetworkInterceptor(loggingInterceptor);
                httpClient.connectTimeout(1L, TimeUnit.MINUTES);
                httpClient.readTimeout(3L, TimeUnit.MINUTES);
                httpClient.writeTimeout(3L, TimeUnit.MINUTES);
                OkHttpClient client = httpClient.build();

                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl(baseUrl);
                builder.client(client);
                // register the converter factory
                builder.addConverterFactory(GsonConverterFactory.create());
                builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
                retrofit = builder.build();
            } else {
                // Without logging, Retrofit builds its own default client, so requests get neither
                // the client IP header nor the longer timeouts set above.
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl(baseUrl);
                // register the converter factory
                builder.addConverterFactory(GsonConverterFactory.create());
                builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
                retrofit = builder.build();
            }
            api = retrofit.create(DataQueryApi.class);
        }
    }
}
