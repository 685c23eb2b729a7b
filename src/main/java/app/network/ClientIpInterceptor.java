/*
 * Intercepts each OkHttp request, looks up a non-loopback IPv4 address among the device's network
 * interfaces and sends it in the SX-Client-IP header before passing the request on.
 */
package app.network;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Adds a non-loopback IPv4 address of this device to each request as a header.
 */
public class ClientIpInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        // Stays empty when no interface has a non-loopback IPv4 address or the lookup throws, and
        // the header is then sent with an empty value.
        String strClientIP = "";

        try {
            // The break leaves only the inner loop, so a later interface with an IPv4 address
            // overwrites an earlier one; the header carries the first such address of the last
            // matching interface.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        strClientIP = inetAddress.getHostAddress().toString();
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();
        requestBuilder.addHeader("SX-Client-IP", strClientIP);

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
