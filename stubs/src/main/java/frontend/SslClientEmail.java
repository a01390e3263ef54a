/*
 * Stand-in for the Apache mod_ssl / mod_jk front end of production: mod_ssl verified the client
 * certificate and mod_jk handed the e-mail address of its subject to the servlet container as the
 * request attribute SSL_CLIENT_S_DN_Email. Under Jetty, this copies the e-mail address of the
 * client certificate that Jetty verified into that attribute, in a filter that the container
 * starts (META-INF/services) and puts ahead of the web application's own filters.
 */
package frontend;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SslClientEmail implements ServletContainerInitializer, Filter
{
    private static final String EMAIL = "EMAILADDRESS";

    public void onStartup(Set<Class<?>> classes, ServletContext context)
    {
        context.addFilter(getClass().getName(), this)
            .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        X509Certificate[] chainOfClient = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (chainOfClient != null && chainOfClient.length > 0)
        {
            String subject = chainOfClient[0].getSubjectX500Principal()
                .getName(X500Principal.RFC2253, Collections.singletonMap("1.2.840.113549.1.9.1", EMAIL));
            try
            {
                for (Rdn rdn : new LdapName(subject).getRdns())
                {
                    if (EMAIL.equalsIgnoreCase(rdn.getType()))
                    {
                        request.setAttribute("SSL_CLIENT_S_DN_Email", rdn.getValue().toString());
                    }
                }
            }
            catch (Exception e)
            {
                throw new ServletException("Cannot read the client certificate's subject " + subject, e);
            }
        }
        chain.doFilter(request, response);
    }

    public void init(FilterConfig config)
    {
    }

    public void destroy()
    {
    }
}
