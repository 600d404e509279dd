package kd.bos.entity.operate.result;

/**
 * Stand-in for the hosting platform's operation result. Nothing in the project reads a result,
 * so the stand-in's holds nothing.
 */
public class OperationResult {
}
