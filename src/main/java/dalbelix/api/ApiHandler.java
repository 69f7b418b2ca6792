package dalbelix.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONStreamAware;

/**
 * API handler base
 */
abstract class ApiHandler {

    /**
     * Subclasses pass the names of the request parameters they read.
     */
    ApiHandler(String ... paramNames) {
        List validParamNames = Arrays.asList(paramNames);
        validParamNames = Collections.unmodifiableList(validParamNames);
    }

    /**
     * Handle API request
     *
     * @param   req                     HTTP request
     * @return                          Reply message
     */
    abstract JSONStreamAware handleRequest(HttpServletRequest req);
}
