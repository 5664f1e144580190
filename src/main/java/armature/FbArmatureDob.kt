package armature

import rawarmature.RawArmatureSet

/**
 * The armatures of a FlatBuffers armature file.
 */
class FbArmatureDob(val armatureSet: RawArmatureSet) : ArmatureDob(armatureSet)
