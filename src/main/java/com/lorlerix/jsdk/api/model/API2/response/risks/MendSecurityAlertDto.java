package com.lorlerix.jsdk.api.model.API2.response.risks;

import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;

/**
 * One security alert of a project, as MendGetProjectSecurityAlertsRequest lists them; nothing in
 * this program reads its content, so it declares none.
 */
public class MendSecurityAlertDto extends Api2BaseResponseDto {
}
