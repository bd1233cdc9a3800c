/*
 * Chooses, from candidate exporters, the module to wire a named, versioned import to. A null
 * result makes the resolver fail that module.
 */
package org.zenlavia;

/**
 * 根据相关信息创建的,可创建两个module的依赖关系
 */

public interface WireFactory {
    public Module createWire(Object name, Object version, Module[] exporters, ResolvePolicy resolvePolicy);
}
