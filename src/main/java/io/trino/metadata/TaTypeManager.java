/*
 * Provides a standalone Trino TypeManager backed by a TypeRegistry built with default feature
 * settings and shared through one static instance. Lookups by signature, SQL name or type id go
 * straight to that registry.
 */
package io.trino.metadata;

import io.trino.FeaturesConfig;
import io.trino.spi.type.Type;
import io.trino.spi.type.TypeId;
import io.trino.spi.type.TypeManager;
import io.trino.spi.type.TypeOperators;
import io.trino.spi.type.TypeSignature;

public class TaTypeManager implements TypeManager {
  public static final TaTypeManager INSTANCE = new TaTypeManager();
  private final TypeRegistry typeRegistry = new TypeRegistry(new TypeOperators(), new FeaturesConfig());
  private final TypeOperators typeOperators = new TypeOperators();

  @Override
  public Type getType(TypeSignature typeSignature) {
    return typeRegistry.getType(typeSignature);
  }

  @Override
  public Type fromSqlType(String type) {
    return typeRegistry.fromSqlType(type);
  }

  @Override
  public Type getType(TypeId typeId) {
    return typeRegistry.getType(typeId);
  }

  @Override
  public TypeOperators getTypeOperators() {
    // Returns this manager's own TypeOperators instance, which is a separate object from the one
    // given to the registry.
    return typeOperators;
  }
}
