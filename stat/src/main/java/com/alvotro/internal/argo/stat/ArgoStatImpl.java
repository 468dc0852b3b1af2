/*
 * Answers product queries by probing two fixed config paths: the name comes from which marker file
 * exists, and the object id is either a fixed "0" or read from the OBJID line of the avatar
 * config.
 */
package com.alvotro.internal.argo.stat;

import com.alvotro.argo.stat.IArgoStat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ArgoStatImpl implements IArgoStat {

	@Override
	public String get(Key key) {
		switch (key) {
		case PRODUCT_NAME: {
			// The avatar file is checked first, so a host with both files reports AVATAR.
			if (new File("/var/avatar/conf/av/conf").exists()) {
				return "AVATAR";
			}
			if (new File("/var/sarch/conf/node/conf").exists()) {
				return "STRATUS";
			}
			break;
		}

		case PRODUCT_OBJID: {
			File avatarConfFile = new File("/var/avatar/conf/av/conf");
			// All stratus use 0; a host with both files is an avatar, as PRODUCT_NAME reports
			if (new File("/var/sarch/conf/node/conf").exists() && !avatarConfFile.exists()) {
				return "0";
			}
			if (!avatarConfFile.exists()) {
				break;
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(avatarConfFile)))) {
				String line = "";
				while ((line = in.readLine()) != null) {
					if (line.startsWith("OBJID")) {
						// skip the key and the separator after it
						return line.substring(6);
					}
				}
			} catch (Exception e) {
			}

			break;
		}
		}
		// Null covers other keys, absent files, no OBJID line, and swallowed read errors.
		return null;
	}

}
