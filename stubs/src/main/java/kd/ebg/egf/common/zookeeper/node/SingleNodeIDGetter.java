package kd.ebg.egf.common.zookeeper.node;

/**
 * Stand-in for the gateway framework's cluster node identity (a bean the schedule handlers fetch).
 * This process is the only node.
 */
public class SingleNodeIDGetter {
}
