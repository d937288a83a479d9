/*
 * Holds an empty trait, MetadataGraphqlClientWrapper, inside the metadata object, with no members.
 */
package io.prophecy.gems

object metadata {
  trait MetadataGraphqlClientWrapper {}
}
