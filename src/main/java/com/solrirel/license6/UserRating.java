package com.solrirel.license6;

import com.solrirel.license.client.Model;

public interface UserRating extends UserInfo, Model {
	Double getScore();
}
