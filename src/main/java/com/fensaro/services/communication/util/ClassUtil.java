package com.fensaro.services.communication.util;

public final class ClassUtil {

	private ClassUtil() {
	}

	/**
	 * @return o nome da classe sem o pacote
	 */
	public static String obterNomeSimplesClasse(Class<?> classe) {
		return classe.getSimpleName();
	}
}
