/*
 * Resolves a request path shaped like prefix/server:number/rest to a registered WebClient. It
 * matches the server name case-insensitively, skips web-only clients, and prefers the client whose
 * number also matches.
 */
package com.fenrotia.webserver;

final class DeviceLookup
{
    /**
     * The caller passes an array of at least one element; remainder[0] receives the text after the
     * second slash and is left untouched when there is none.
     */
    static WebClient findDevice(String remainder[], String path)
    {
        int i = path.indexOf('/');
        WebClient found = null;
        if(i != -1)
        {
            int j = i + 1;
            i = path.indexOf('/', j);
            int number;
            if(i != -1)
                remainder[0] = path.substring(i + 1);
            else
                i = path.length();
            i--;
            // Example: for "dev/srv:5/a/b" the second slash is at 9, so the colon search starts at
            // 8 and finds 7, giving server "srv", number 5 and remainder "a/b".
            i = path.lastIndexOf(':', i);
            if(i != -1)
            {
                String serverName = path.substring(j, i);
                number = (int)NetTextUtil.parseNumber(path, null, i + 1);
                found = null;
                if(WebClient.clients != null)
                {
                    // an exact server and number match wins, else the last client of that server
                    WebClient exact = null;
                    for(int n = 0; n < WebClient.clients.size(); n++)
                    {
                        WebClient client = (WebClient) WebClient.clients.get(n);
                        if(client.webOnly || client.serverName == null || !client.serverName.equalsIgnoreCase(serverName))
                            continue;
                        found = client;
                        if(client.mprNumber == number)
                        {
                            exact = client;
                            break;
                        }
                    }

                    if(exact != null)
                        found = exact;
                }
            }
        }
        return found;
    }


}
