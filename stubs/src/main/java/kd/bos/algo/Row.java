package kd.bos.algo;

/**
 * Stand-in for the hosting platform's DataSet row.
 */
public interface Row {
}
