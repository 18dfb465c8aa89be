/*
 * Collects the facts that DirectCompatibilityPolicy needs from the Fabric loader and the mod
 * files, and keeps the resulting verdict for the life of the process. A system property can switch
 * the backend off. Any exception or linkage error while the facts are collected yields a denial
 * instead of propagating.
 */
package io.github.sylavo.automobility.client.lighting.direct.bootstrap;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class DirectGate {
	private static DirectCompatibilityPolicy.Decision installed;
	/**
	 * Synchronized so that concurrent first callers resolve only once. A denial is cached too, so
	 * later calls never retry.
	 */
	public static synchronized DirectCompatibilityPolicy.Decision installation(){
		if(installed==null)installed=resolve();
		return installed;
	}

	private static DirectCompatibilityPolicy.Decision resolve(){
		// The property defaults to true; any value other than a case-insensitive "true" denies
		// before the loader is consulted.
		if(!Boolean.parseBoolean(System.getProperty("automobility.experimental.directEntityScratch","true")))return new DirectCompatibilityPolicy.Decision(false,"opt-in OFF");
		try{FabricLoader f=FabricLoader.getInstance(); return DirectCompatibilityPolicy.evaluate(new DirectCompatibilityPolicy.Inputs(true,f.getEnvironmentType()==EnvType.CLIENT,version(f,"minecraft"),version(f,"automobility"),version(f,"iris"),version(f,"sodium"),sha(f,"iris"),sha(f,"sodium")));}catch(Exception|LinkageError unavailable){return new DirectCompatibilityPolicy.Decision(false,"optional gate unavailable");}
	}

	/**
	 * An absent mod yields an empty string, which the policy then rejects.
	 */
	private static String version(FabricLoader f,String id){return f.getModContainer(id).map(c->c.getMetadata().getVersion().getFriendlyString()).orElse("");}

	/**
	 * Hashes the mod's file only when it has exactly one origin path and that path is a regular
	 * file. The file is read in 64 KiB chunks and the SHA-256 is returned as uppercase hex;
	 * otherwise the result is empty and fails the policy's hash check.
	 */
	private static String sha(FabricLoader f,String id)throws Exception{ModContainer c=f.getModContainer(id).orElse(null); if(c==null||c.getOrigin().getPaths().size()!=1)return ""; Path path=c.getOrigin().getPaths().getFirst(); if(!Files.isRegularFile(path))return ""; MessageDigest d=MessageDigest.getInstance("SHA-256"); try(InputStream in=Files.newInputStream(path)){byte[] b=new byte[65_536]; int n; while((n=in.read(b))>=0)if(n>0)d.update(b,0,n);} return HexFormat.of().withUpperCase().formatHex(d.digest());}

	private DirectGate(){}
}
