// Stand-in for the agent-registration framework's servlet: one handler (init parameter "handler") a request.
package com.site24x7.plus.client.api;

import com.site24x7.plus.client.api.handler.RegisterAgentHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterAgentServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException {
        RegisterAgentHandler handler;
        try {
            handler = (RegisterAgentHandler) Class.forName(getInitParameter("handler")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException("Unable to create the registration handler", e);
        }
        handler.handleRequest(req, response);
    }
}
