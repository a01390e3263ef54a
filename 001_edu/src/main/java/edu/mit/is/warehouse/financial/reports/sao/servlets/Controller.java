package edu.mit.is.warehouse.financial.reports.sao.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Controller extends HttpServlet {

    private ServletContext ctx;
    private String className = getClass().getName();


    public void init(ServletConfig cfg) {
        this.ctx = cfg.getServletContext();
        ctx.log(className + ".init( cfg = " + cfg + " ) , ctx = " + ctx);
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        PrintWriter writer = null;
        try {
            if (request.getServerPort() != 443) {
                response.setContentType("text/html");
                writer = response.getWriter();
                writer.println("<html><head><title>SAO Financial Reports Controller Servlet: INSECURE connection!!</title></head>");
                writer.println("<body>");
                writer.println("<h1>" + "SAO Financial Reports Controller Servlet: INSECURE connection!! Aborting." + "</h1>");
                dumpRequest(request, response, writer);
            } else {
                dumpRequest(request, response, writer);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e.getLocalizedMessage());
        }
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    public void destroy() {}

    private void dumpRequest(HttpServletRequest request, HttpServletResponse response, PrintWriter writer) throws IOException {
        Enumeration attributeNames = null;
        Set set = null;
        Map map = new HashMap();
        attributeNames = request.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String name = (String)attributeNames.nextElement();
            Object value = request.getAttribute(name);
            ctx.log(className + ": Attribute name = " + name + ", value = " + value);
            map.put(name, value);
        }
        // By the way, do NOT call response.getWriter() after calling response.getOutputStream()
        // and for heavens' sake, NEVER call getOutputStream() or getWriter() before
        // calling setContentType().
        response.setContentType("text/html");
        if (writer == null)
            writer = response.getWriter();        
        ctx.log(className + ": Map = " + map);
        if (map.isEmpty()) {
            writer.println("<html><head><title>SAO Financial Reports Controller Servlet: No request attributes!</title></head>");
            writer.println("<body>");
            writer.println("<h1>" + "SAO Financial Reports Controller Servlet: No request attributes!" + "</h1>");
            writer.close();
            return;
        }
        writer.println("<html><head><title>SAO Financial Reports Controller Servlet: request attributes</title></head>");
        writer.println("<body>");
        writer.println("<h1>" + "SAO Financial Reports Controller Servlet: Request Attributes:" + "</h1><br>");
        writer.println("<table BORDER CAPTION=\"Request Attributes\"> <TR><TH>Name</TH><TH>Value</TH></TR>");
        set = map.entrySet();
        Map.Entry entry = null; 
        Object key = null, value = null;
        for (Iterator i=set.iterator(); i.hasNext();) {
            entry = (Map.Entry)i.next();
            key = entry.getKey();
            value = entry.getValue();
            ctx.log(className + ": request[" + key + "] = " + value);
            writer.println("<TR><TD>" + key + "</TD><TD>" + value + "</TD></TR>");
        }
        writer.println("</table></body></html>");
        writer.close();
        map.clear();
        map = null;
        return;
    }

}
