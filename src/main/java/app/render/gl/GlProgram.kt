package app.render.gl

/** A compiled GL shader program: the tree's Shader2. */
typealias GlProgram = Shader2
