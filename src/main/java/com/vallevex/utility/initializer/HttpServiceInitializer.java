package com.vallevex.utility.initializer;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpServiceInitializer implements Initializer{

    /**
     * 
     * 본 initializer에 등록된 path가 매핑되었을 경우 호출된다. 
     * @param path 등록된 service path 이후의 상대 경로
     */
    public void service(ServletConfig config, String path, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
        // Subclasses mapped through a service-path attribute must override this, because the
        // default rejects every request.
        throw new ServletException("Not implemented");
    }
    
}
