/*
 * Struts action that ignores the form and request and always forwards to the mapping's "start"
 * forward, so the configured target decides the first page.
 */
package edu.mit.is.warehouse.financial.reports.sao.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class StartAction extends Action
{
    /**
     * Logs under a fixed category string, not the class name, so logging configuration must use
     * that string.
     */
    private Log log = LogFactory.getLog		
		("edu.mit.is.warehouse.financial.reports.sao.actions.start_action.log");

    public ActionForward execute(ActionMapping mapping,
		ActionForm  form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception 
    {
	return mapping.findForward("start");
    }
}
