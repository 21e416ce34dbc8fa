/*
 * Declares a glTF encoder extension that adds nothing beyond its file-based base class.
 */
package com.esri.prt.export.gltf;

import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.ICommonEncoderKeys;

public class GLTFEncoderExtension extends FileBasedEncoderExtension implements ICommonEncoderKeys
{

}
