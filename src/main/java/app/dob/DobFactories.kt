/*
 * Maps native type names to factories that wrap a raw ByteBuffer in the matching texture-atlas,
 * display-object or armature wrapper.
 */
package app.dob

import armature.ArmatureDob
import armature.FbArmatureDob
import rawarmature.RawArmatureSet
import zenvaza.ZenvaZa
import zenvaza.ZenvaZaList
import java.nio.ByteBuffer

object DobFactories {
    // Factories keyed by the name of the native flatbuffer type they wrap
    val factories: Map<String, DobFactory> = LinkedHashMap<String, DobFactory>().also {
        it["FbTextureAtlas"] = object: DobFactory {
            override fun create(data: Any): TextureAtlas {
                return FbTextureAtlas(ZenvaZaList.create(data as ByteBuffer))
            }
        }
        it["FbDisplayObject"] = object: DobFactory {
            override fun create(data: Any): DisplayObject {
                return FbDisplayObject(ZenvaZa.create(data as ByteBuffer))
            }
        }
        it["FbArmature"] = object: DobFactory {
            override fun create(data: Any): ArmatureDob {
                val fb = RawArmatureSet.getRootAsFbArmature(data as ByteBuffer)
                return FbArmatureDob(fb)
            }
        }
    }
}
