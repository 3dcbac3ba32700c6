// Stand-in for the agent library's service client (org.lorlerix.agent.client), which is not in the tree.
package org.lorlerix.agent.client;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Posts JSON to the service URL, through a proxy once one is set.
 */
public class LorlerixServiceClient {
    private final String serviceUrl;
    private HttpHost proxy;
    private UsernamePasswordCredentials proxyCredentials;

    LorlerixServiceClient(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setProxy(String host, int port, String user, String password) {
        this.proxy = new HttpHost(host, port);
        this.proxyCredentials = user == null ? null : new UsernamePasswordCredentials(user, password);
    }

    String post(String json) throws WssServiceException {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (proxy != null) {
            builder.setProxy(proxy);
            if (proxyCredentials != null) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxy), proxyCredentials);
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        HttpPost post = new HttpPost(serviceUrl);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient httpClient = builder.build();
             CloseableHttpResponse response = httpClient.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            if (statusCode / 100 != 2) {
                throw new WssServiceException("Service answered " + statusCode + ": " + body, statusCode, null);
            }
            return body;
        } catch (IOException e) {
            throw new WssServiceException("Failed to reach " + serviceUrl + ": " + e.getMessage(), 0, e);
        }
    }
}
