package kd.ebg.egf.common.framework.bank.api;

/**
 * Stand-in for the gateway framework's bank business service.
 *
 * @param <R> request handed to {@link #doBiz}
 * @param <S> response of the business
 * @param <M> request type {@link #match} is asked about (the bundle manager offers each candidate
 *            implementation the request and takes the first that matches)
 */
public interface IBankService<R, S, M> {

    /** Runs the business for the request. */
    S doBiz(R request);

    /** Whether this implementation serves the request. */
    boolean match(M request);

    /**
     * Builds the message sent to the bank. Only implementations that talk to a bank through the
     * XML framework ({@code AbstractBankXmlImpl}) provide it.
     */
    default String pack(R request) {
        throw new UnsupportedOperationException(getClass().getName() + " does not pack bank messages");
    }

    /** Turns the bank's answer into the response. Provided together with {@link #pack}. */
    default S parse(R request, String response) {
        throw new UnsupportedOperationException(getClass().getName() + " does not parse bank messages");
    }
}
