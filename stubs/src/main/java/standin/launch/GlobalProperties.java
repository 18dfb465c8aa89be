// Stand-in for Fabric Loader's Mixin global properties: a plain map.
package standin.launch;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GlobalProperties implements IGlobalPropertyService {
	private record Key(String name) implements IPropertyKey {
	}

	private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

	@Override public IPropertyKey resolveKey(String name) { return new Key(name); }

	@SuppressWarnings("unchecked")
	@Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }

	@Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }

	@SuppressWarnings("unchecked")
	@Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(key, fallback); }

	@Override public String getPropertyString(IPropertyKey key, String fallback) {
		Object v = values.get(key);
		return v == null ? fallback : v.toString();
	}
}
