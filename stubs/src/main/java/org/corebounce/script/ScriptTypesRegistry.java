// Stand-in for the host application, not product code.
package org.corebounce.script;

public class ScriptTypesRegistry {
	public static class TypeInfo {
		public final String name;
		public final Class<?> type;
		public final String description;
		public final Object prototype;
		public final boolean instantiable;
		public final boolean hidden;

		public TypeInfo(String name, Class<?> type, String description, Object prototype, boolean instantiable, boolean hidden) {
			this.name = name;
			this.type = type;
			this.description = description;
			this.prototype = prototype;
			this.instantiable = instantiable;
			this.hidden = hidden;
		}

		public String patchScriptGetSetName(String name) {
			return name;
		}

		public String patchScriptEnumItem(String item) {
			return item;
		}

		public Object newInstance() throws InstantiationException, IllegalAccessException {
			try {
				return type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw (InstantiationException) new InstantiationException(type.getName()).initCause(e);
			}
		}
	}
}
