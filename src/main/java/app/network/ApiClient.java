package app.network;

import h.a0;
import h.y;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ApiClient {
    public y retrofit = null;
    public DataQueryApi api = null;

    public ApiClient(String baseUrl, boolean isUseLogInterceptor){
        // This is always true in a new instance, so each ApiClient builds its own client.
        if(retrofit==null) {
            // A null base URL falls back to the built-in host. The path must end in a slash so
            // that the relative endpoint paths resolve under it.
            if(baseUrl == null)
                baseUrl = "http://www.api.example/service/";

            // Only this branch adds the client IP header, body logging and the minute-scale
            // timeouts. The other branch uses the builder's default client.
            if (isUseLogInterceptor) {
                e.m0.a_2 loggingInterceptor = new e.m0.a_2();
                loggingInterceptor.a(e.m0.a_2.a_3.BODY);

                e.y.b_2 httpClient = new e.y.b_2();
                httpClient.a(new ClientIpInterceptor());
                httpClient.b(loggingInterceptor);
                // Connect timeout is 1 minute, with 3 minutes each for the remaining two timeouts.
                httpClient.a(1L, TimeUnit.MINUTES);
                httpClient.b(3L, TimeUnit.MINUTES);
                httpClient.c(3L, TimeUnit.MINUTES);
                e.y client = httpClient.a();

                y.b_2 builder = new y.b_2();
                builder.a(baseUrl);
                builder.a(client);
                // register the converter factory
                h.c0.a.a_2 converterFactory = h.c0.a.a_2.b();
                List<h.j.a_2> converterFactories = builder.d;
                a0.a(converterFactory, "factory == null");
                converterFactories.add(converterFactory);
                builder.a(h.b0.a.h_2.a());
                retrofit = builder.a();
            } else {
                y.b_2 builder = new y.b_2();
                builder.a(baseUrl);
                // register the converter factory
                h.c0.a.a_2 converterFactory = h.c0.a.a_2.b();
                List<h.j.a_2> converterFactories = builder.d;
                a0.a(converterFactory, "factory == null");
                converterFactories.add(converterFactory);
                builder.a(h.b0.a.h_2.a());
                retrofit = builder.a();
            }
            api = retrofit.a(DataQueryApi.class);
        }
    }
}
