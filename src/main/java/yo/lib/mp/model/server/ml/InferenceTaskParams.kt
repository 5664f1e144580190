/*
 * Pairs a file id with a numeric task id; toString prints both compactly.
 */
package yo.lib.mp.model.server.ml

class InferenceTaskParams(val fileId: String, val taskId: Long) {
    override fun toString(): String = "f=$fileId, t=$taskId";
}
