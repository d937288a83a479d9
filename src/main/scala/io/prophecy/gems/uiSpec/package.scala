package io.prophecy.gems

package object uiSpec {

  /**
   * Reference that the IDE resolves for a bound path: "columns" gives
   * "${component.properties.columns}", a path under the context's root such as
   * "component.ports.inputs" gives "${component.ports.inputs}", and "${...}" stays as it is.
   */
  def propertyPath(path: String, context: PropertyContext): String =
    if (path.startsWith("${")) path
    else if (path.startsWith(s"${context.contextName}.")) s"$${$path}"
    else s"$${${context.contextName}.${context.prefix}.$path}"
}
