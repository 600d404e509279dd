package kd.ebg.egf.common.framework.biz;

import kd.ebg.egf.common.context.EBContext;

/**
 * Stand-in for the gateway framework's service-method entry: the platform hands a client request
 * and the request's context to the business module and returns its answer to the client.
 *
 * @param <Q> client request
 * @param <P> answer to the client
 */
public interface EBServiceMethod<Q, P> {

    P executeClientRequest(Q request, EBContext context);

    /** Whether the framework checks that the request's account belongs to the tenant. */
    boolean needCheckAccNo();
}
