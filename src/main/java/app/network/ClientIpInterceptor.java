package app.network;

import e.b0;
import e.f0;
import e.v;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Adds a non-loopback IPv4 address of this device to each request as a header.
 */
public class ClientIpInterceptor implements v {

    @Override
    public f0 a(v.a_2 chain) throws IOException {

        // An empty header value is sent when no address is found.
        String strClientIP = "";

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        strClientIP = inetAddress.getHostAddress().toString();
                        // This break leaves only the inner loop. A later interface can overwrite
                        // the address, so the last match wins.
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        b0 original = ((e.l0.f.f_2) chain).f;
        b0.a_2 requestBuilder = original.c();
        // The header is added, not replaced, to a copy of the original request.
        requestBuilder.c_4.a("SX-Client-IP", strClientIP);

        b0 request = requestBuilder.a();
        return ((e.l0.f.f_2) chain).a(request);
    }
}
