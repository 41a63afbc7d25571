/*
 * Carries the state shared while turning serialized declarations into descriptors: the name
 * resolver, type and version-requirement tables, metadata version and source of one containing
 * declaration. Each context builds its own type deserializer, chained to its parent's, and its own
 * member deserializer. Child contexts for nested declarations come from createChildContext, which
 * keeps the shared components, parent source and parent type deserializer. The only rule in
 * building a child is which version-requirement table it gets.
 */
package unnamed;

import java.util.List;

public final class DeserializationContext {
   public final DeserializationComponents components;
   public final NameResolver nameResolver;
   public final DeclarationDescriptor containingDeclaration;
   public final TypeTable typeTable;
   public final VersionRequirementTable versionRequirementTable;
   public final MetadataVersion metadataVersion;
   public final SourceElement parentSource;
   public final ReceiverHolder typeDeserializer;
   public final MemberDeserializer memberDeserializer;

   public DeserializationContext(DeserializationComponents components, NameResolver nameResolver, DeclarationDescriptor containingDeclaration, TypeTable typeTable, VersionRequirementTable versionRequirementTable, MetadataVersion metadataVersion, SourceElement parentSource, ReceiverHolder typeDeserializer, List typeParameterProtos) {
      this.components = components;
      this.nameResolver = nameResolver;
      this.containingDeclaration = containingDeclaration;
      this.typeTable = typeTable;
      this.versionRequirementTable = versionRequirementTable;
      this.metadataVersion = metadataVersion;
      this.parentSource = parentSource;
      // The type deserializer receives this context while the constructor is still running, so
      // memberDeserializer is not yet assigned at that point. Its debug name quotes the
      // declaration name, and "[container not found]" stands in when there is no parent source.
      this.typeDeserializer = new ReceiverHolder(this, typeDeserializer, typeParameterProtos, "Deserializer for \"" + containingDeclaration.getName() + "\"",
            parentSource != null ? parentSource.getContainerName() : "[container not found]");
      this.memberDeserializer = new MemberDeserializer(this);
   }

   /**
    * Reuses the parent's resolver, tables and version, so the child gets the parent's requirement
    * table whichever branch the version check takes.
    */
   public static DeserializationContext createChildContextFrom(DeserializationContext context, ContainerDescriptor containingDeclaration, List typeParameterProtos) {
      return context.createChildContext(containingDeclaration, typeParameterProtos, context.nameResolver, context.typeTable, context.versionRequirementTable, context.metadataVersion);
   }

   public final DeserializationContext createChildContext(DeclarationDescriptor containingDeclaration, List typeParameterProtos, NameResolver nameResolver, TypeTable typeTable, VersionRequirementTable versionRequirementTable, MetadataVersion metadataVersion) {
      int major = metadataVersion.major;
      // Metadata older than 1.4 keeps this context's version requirement table.
      VersionRequirementTable requirementTable = (major != 1 || metadataVersion.minor < 4) && major <= 1 ? this.versionRequirementTable : versionRequirementTable;
      // Passing this.typeDeserializer as the parent lets type parameters of outer declarations
      // stay resolvable from the child.
      return new DeserializationContext(this.components, nameResolver, containingDeclaration, typeTable, requirementTable, metadataVersion, this.parentSource, this.typeDeserializer, typeParameterProtos);
   }
}
