/*
 * Stand-in for the WHSYBC bank's direct-link front end (bank module 019_dc, ports 18190 bank / 18191 signing)
 * and the customer's signing service; same protocol as Bank011StandIn.
 */
package stubs.bank;

/**
 * Stand-in for the WHSYBC bank's direct-link front end (bank module 019_dc) and the customer's signing
 * service in front of it: the same protocol as DYBC ({@link Bank011StandIn}), on ports 18190 (bank,
 * including the receipt file URLs it hands out) and 18191 (signing), answering from data folder banks/019.
 */
public class Bank019StandIn extends Bank011StandIn {

    public Bank019StandIn() {
        super("019", 18190);
    }
}
